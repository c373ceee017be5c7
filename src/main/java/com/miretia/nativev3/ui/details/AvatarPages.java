/*
 * Lets the user replace their own avatar, with the screen driven by a phase string that the avatar
 * repository reports. load asks the repository for the current status, and render turns its phase
 * into a single action: pick an image, resume an upload, confirm a commit, or query an earlier
 * receipt. A picked document is read and decoded on a background thread and shown in a crop view,
 * and the cropped PNG goes to prepare, after which the screen reloads. Each asynchronous callback
 * checks isAdded and compares the captured generation with the current one, so late results are
 * dropped and any bitmap they carry is recycled.
 */
package com.miretia.nativev3.ui.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miretia.nativev3.avatar.AvatarCropView;
import com.miretia.nativev3.avatar.AvatarMediaClient;
import com.miretia.nativev3.avatar.AvatarRepository;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

public final class AvatarPages {
    /**
     * Only the two avatar screen names produce a fragment, and both open the same screen; any
     * other name returns null.
     */
    public static Fragment create(String screen, Bundle arguments) {
        if(!screen.equals("avatar-edit")&&!screen.equals("avatar"))return null;
        Fragment fragment=new Avatar();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static final class Avatar extends DetailScreen {
        /**
         * Request code that ties the document picker launched in render to onActivityResult.
         */
        private static final int PICK=7412;
        private AvatarCropView cropView;
        /**
         * The preview bitmap belongs to the screen; it is recycled before a new render, before
         * cropping, and when the view is destroyed.
         */
        private Bitmap previewBitmap;
        /**
         * Text from the last finished operation, shown again by load and render so the outcome
         * stays visible after a reload.
         */
        private String message="";
        /**
         * True while an operation is pending; the action buttons ignore taps until a callback
         * clears it.
         */
        private boolean working;
        /**
         * Status read just before the picker opens; onActivityResult uses it once and passes it on
         * to prepare.
         */
        private JSONObject snapshot;

        @Override protected String title(){return "更换头像";}

        @Override protected void load() {
            clear();
            state.setText(message);
            // While the service is not verified, only a hint is shown and no status is requested.
            if(!host().runtime().avatars.verified()){
                hint("头像更换服务尚未接通，请稍后重试。");
                return;
            }
            // A new generation makes callbacks from earlier loads stale.
            int generation=++this.generation;
            host().runtime().avatars.current((ok,object,text)->{
                if(!isAdded()||generation!=this.generation)return;
                if(!ok){state.setText(text);return;}
                render(object);
            });
        }

        private void render(JSONObject status) {
            clear();
            if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}
            state.setText(message);
            // An empty status object shows no preview; otherwise the image view is added at once
            // and its bitmap arrives later.
            if(status.length()!=0){
                ImageView preview=new ImageView(getActivity());
                preview.setContentDescription("本次所选头像预览");
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ui.add(content,preview,200);
                ui.gap(content,16);
                int generation=this.generation;
                host().runtime().avatars.preview(bitmap->{
                    if(!isAdded()||generation!=this.generation){
                        // A stale callback still owns the bitmap, so it is recycled here.
                        if(bitmap!=null)bitmap.recycle();
                        return;
                    }
                    previewBitmap=bitmap;
                    preview.setImageBitmap(bitmap);
                });
            }
            String phase=status.optString("phase");
            if(phase.equals("committed")){
                JSONObject receipt=status.optJSONObject("commit_receipt");
                // A commit receipt whose current_avatar_matches is false gets its own notice;
                // otherwise the stored message decides between the two success texts.
                state.setText(receipt!=null&&!receipt.optBoolean("current_avatar_matches")?"此前保存已完成，当前头像已在其他位置变更。"
                        :message.equals("头像已更新")?"头像已更新":"已保存");
            }
            // Both phases go through uploadOrQuery; only the button label differs.
            if(phase.equals("prepared")||phase.equals("upload_started")){
                ui.add(content,ui.button(phase.equals("prepared")?"处理所选图片":"查询原上传回执",true,()->run(false)),50);
            }else if(phase.equals("candidate")){
                // The candidate phase commits only after the confirmation dialog's positive button
                // is pressed.
                ui.add(content,ui.button("确认保存头像",true,()->new AlertDialog.Builder(getActivity())
                        .setTitle("保存本人头像？").setMessage("使用刚选择并处理的图片更新本人头像。")
                        .setNegativeButton("暂不保存",null).setPositiveButton("确认保存",(dialog,which)->run(true)).show()),50);
            }else if(phase.equals("commit_started")){
                ui.add(content,ui.button("查询原保存回执",true,()->run(true)),50);
            }else{
                // Every other phase, including an empty one, offers a fresh pick, and the status
                // snapshot is read before the picker opens.
                ui.add(content,ui.button("从照片或文件选择",true,()->{
                    if(working)return;
                    working=true;
                    state.setText("正在读取本人头像状态…");
                    int generation=this.generation;
                    host().runtime().avatars.snapshot((ok,value,text)->{
                        if(!isAdded()||generation!=this.generation)return;
                        // working is cleared before ok is checked, so a failed read still lets the
                        // user tap again.
                        working=false;
                        if(!ok){state.setText(text);return;}
                        snapshot=value;
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"}),PICK);
                    });
                }),50);
                hint("支持JPEG、PNG或WebP，8MiB以内。图片会适配为头像尺寸。");
            }
        }

        /**
         * commit selects commitOrQuery instead of uploadOrQuery; both share one completion that
         * stores the text, marks the dashboard stale after a successful commit, and reloads.
         */
        private void run(boolean commit) {
            if(working)return;
            working=true;
            state.setText("正在核对原操作…");
            int generation=this.generation;
            AvatarRepository.Completion completion=(ok,object,text)->{
                if(!isAdded()||generation!=this.generation)return;
                working=false;
                message=text;
                if(ok&&commit)host().runtime().dashboard.stale();
                load();
            };
            if(commit)host().runtime().avatars.commitOrQuery(completion);
            else host().runtime().avatars.uploadOrQuery(completion);
        }

        @Override public void onActivityResult(int request,int result,Intent data){
            super.onActivityResult(request,result,data);
            // Other request codes, a cancelled pick, a missing URI, or no pending snapshot (for
            // example after onDestroyView cleared it) end here.
            if(request!=PICK||result!=Activity.RESULT_OK||data==null||data.getData()==null||snapshot==null)return;
            Uri uri=data.getData();
            JSONObject capturedSnapshot=snapshot;
            // Clearing the field means one snapshot serves only one pick.
            snapshot=null;
            // The session is captured so a decoded image is discarded if the session changed
            // during the read.
            SessionManager.Capture capture=host().runtime().sessions.capture();
            Activity activity=getActivity();
            // Activity and resolver are taken on the UI thread, so the worker does not call
            // getActivity itself.
            ContentResolver resolver=activity.getContentResolver();
            int generation=this.generation;
            working=true;
            state.setText("正在读取所选图片…");
            new Thread(()->{
                byte[] bytes=null;Bitmap bitmap=null;
                try(InputStream stream=resolver.openInputStream(uri)){
                    if(stream==null)throw new IOException("Image absent");
                    // The read is capped at 8*1024*1024 = 8,388,608 bytes, which matches the 8 MiB
                    // limit in the hint.
                    bytes=AvatarMediaClient.bounded(stream,8*1024*1024);
                    bitmap=AvatarCropView.decode(bytes);
                    Bitmap decoded=bitmap;
                    activity.runOnUiThread(()->{
                        // A stale result has no owner, so the decoded bitmap is recycled instead
                        // of shown.
                        if(!isAdded()||generation!=this.generation||!host().runtime().sessions.current(capture)){
                            decoded.recycle();return;
                        }
                        working=false;
                        showCrop(decoded,capturedSnapshot);
                    });
                }catch(Exception exception){
                    // A bitmap decoded before the failure is recycled so it does not outlive the
                    // thread.
                    if(bitmap!=null&&!bitmap.isRecycled())bitmap.recycle();
                    activity.runOnUiThread(()->{
                        if(!isAdded()||generation!=this.generation)return;
                        working=false;
                        state.setText("所选图片未能读取，请重新选择支持的图片。");
                    });
                }finally{
                    // The raw image bytes are zeroed whether decoding succeeded or failed.
                    if(bytes!=null)Arrays.fill(bytes,(byte)0);
                }
            },"avatar-document-read").start();
        }

        /**
         * The crop view takes the decoded bitmap; any earlier crop view and the preview bitmap are
         * released first.
         */
        private void showCrop(Bitmap bitmap,JSONObject capturedSnapshot){
            clear();
            state.setText("");
            if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}
            if(cropView!=null)cropView.close();
            cropView=new AvatarCropView(getActivity(),bitmap);
            ui.add(content,cropView,300);
            ui.gap(content,12);
            hint("拖动图片或双指缩放，选择要保留的部分。");
            LinearLayout row=ui.row();
            // 0.8333333 is about 1/1.2, so one zoom out roughly undoes one zoom in.
            row.addView(ui.button("缩小",false,()->cropView.zoom(0.8333333f)),new LinearLayout.LayoutParams(0,ui.d(44),1));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ui.d(44),1);params.leftMargin=ui.d(8);
            row.addView(ui.button("放大",false,()->cropView.zoom(1.2f)),params);
            ui.add(content,row,44);
            ui.gap(content,16);
            ui.add(content,ui.button("使用此裁剪",true,()->{
                if(working)return;
                try{
                    // If confirmedPng throws, working was never set, and the catch shows a retry
                    // message.
                    byte[] png=cropView.confirmedPng();
                    working=true;
                    int generation=this.generation;
                    host().runtime().avatars.prepare(png,capturedSnapshot,(ok,object,text)->{
                        if(!isAdded()||generation!=this.generation)return;
                        working=false;
                        message=text;
                        // The crop view is closed only after a successful prepare.
                        if(ok&&cropView!=null){cropView.close();cropView=null;}
                        load();
                    });
                    // The PNG buffer is zeroed once it has been handed to prepare.
                    Arrays.fill(png,(byte)0);
                }catch(Exception exception){
                    working=false;state.setText("未能保留裁剪结果，请重新选择图片。");
                }
            }),50);
        }

        @Override public void onDestroyView(){
            // Clearing snapshot makes a late pick result fail the check in onActivityResult, and
            // the crop view and preview bitmap are released with the view.
            working=false;snapshot=null;if(cropView!=null){cropView.close();cropView=null;}
            if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}
            super.onDestroyView();
        }
    }
}
