/*
 * Lets the signed-in user gather up to six images in a private attachment store kept per user and
 * per scope, preview them, upload each original, and confirm the set before going back. Each
 * render rebuilds the whole view from store.images(). Reads and adds run on a single-thread
 * executor, and their results are posted back to the main-thread handler. Each callback checks a
 * generation counter and the captured session, so results that arrive after the view is destroyed
 * or after the account changes are dropped. The busy flag lets only one pick, preview or upload
 * run at a time.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportAttachmentStore;
import com.miretia.nativev3.support.SupportMediaClient;
import com.miretia.nativev3.support.SupportRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedbackAttachmentsFragment extends Fragment {
  /**
   * Request code that onActivityResult checks, so results from other requests are ignored.
   */
  private static final int PICK=1717;
  private final ExecutorService io=Executors.newSingleThreadExecutor(); private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * generation is raised in onDestroyView, and callbacks compare the value they captured against
   * it. busy is cleared only by a callback that passes alive, or by onDestroyView.
   */
  private Ui ui; private LinearLayout body; private SessionManager.Capture owner; private int generation; private boolean busy; private SupportAttachmentStore store;
  public static FeedbackAttachmentsFragment create(String scope){FeedbackAttachmentsFragment f=new FeedbackAttachmentsFragment(); Bundle b=new Bundle(); b.putString("scope",scope); f.setArguments(b); return f;}
  private MainActivity host(){return (MainActivity)getActivity();}
  /**
   * If there is no session capture or the store cannot be built, only a status line is shown and
   * render is never called, so no action that uses the null store can be reached.
   */
  @Override public View onCreateView(LayoutInflater i,ViewGroup p,Bundle s){ui=new Ui(getActivity()); body=ui.col(); body.setPadding(ui.d(22),ui.d(16),ui.d(22),ui.d(24)); owner=host().runtime().sessions.capture(); try{if(owner==null) throw new IllegalStateException(); store=new SupportAttachmentStore(getActivity(),owner.stamp.uid,getArguments().getString("scope"));}catch(Exception e){ui.status(body,"当前账号的私有附件暂不能读取，请保留本机资料后处理。");return ui.scroll(body);} render(""); return ui.scroll(body);}
  /**
   * A result applies only if the fragment is still added, no view teardown has happened since it
   * started, and the captured account is still the current session.
   */
  private boolean alive(int g){return isAdded()&&g==generation&&host().runtime().sessions.current(owner);}
  private void render(String message){body.removeAllViews(); ui.add(body,ui.link("返回",()->getFragmentManager().popBackStack()),48); ui.add(body,ui.text("反馈附件",22,0xffd6d6d6,true),-2); ui.gap(body,14); ui.add(body,ui.text("最多6张JPEG、PNG或WebP图片，每张不超过8MiB。仅本人和处理该问题的授权人员可查看。",13,0xff909090,false),-2); if(!message.isEmpty()) ui.status(body,message);
    // An image in state "uploaded" gets no upload button. An image in state "unknown" gets a
    // button that asks for the receipt (receipt=true) instead of sending the bytes again. The
    // picker button is shown only while fewer than six images exist. The done button returns only
    // if readyIds does not throw; otherwise the view stays and shows a message.
    try{List<SupportAttachmentStore.Image> images=store.images(); if(images.isEmpty()) ui.status(body,"尚未选择图片"); int n=0; for(SupportAttachmentStore.Image im:images){LinearLayout c=ui.card(); String state=im.state.equals("uploaded")?"已上传 · 原图回执已核验":im.state.equals("unknown")?"上传结果未确认":"保存在本人私有草稿，尚未上传"; ui.add(c,ui.item("图片 "+(++n),state,"image",()->preview(im.key)),-2); LinearLayout r=ui.row(); Button up=ui.button(im.state.equals("unknown")?"查询原上传结果":"上传原图片",false,()->upload(im,im.state.equals("unknown"))); if(!im.state.equals("uploaded"))r.addView(up,new LinearLayout.LayoutParams(0,ui.d(46),1)); r.addView(ui.button("移除",false,()->{if(busy)return; try{store.remove(im.key);render("");}catch(Exception e){render("本机附件暂未移除");}}),new LinearLayout.LayoutParams(0,ui.d(46),1)); ui.add(c,r,46); ui.add(body,c,-2); ui.gap(body,12);} if(images.size()<6) ui.add(body,ui.button("从相册或文件选择",false,this::pick),48); ui.gap(body,12); ui.add(body,ui.button("完成选择",true,()->{if(busy)return; try{store.readyIds(); getFragmentManager().popBackStack();}catch(Exception e){render("请先上传每张图片并核对回执，再返回提交反馈。");}}),48);
    }catch(Exception e){ui.status(body,"私有草稿索引读取失败，当前未上传或提交任何附件。");}}
  /**
   * The picker is limited to JPEG, PNG and WebP, and several documents can be chosen at once.
   */
  private void pick(){ if(busy)return; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),PICK); }
  /**
   * A multi-select result is capped at its first six URIs, so picking 8 images handles items 0 to
   * 5. Any failure stops the loop, including a non-content scheme, a null stream, or the store or
   * bounded refusing the input. Images already added stay added, and the error text is shown.
   */
  @Override public void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(requestCode!=PICK||resultCode!=Activity.RESULT_OK||data==null||busy)return; List<Uri> uris=new ArrayList<>(); if(data.getClipData()!=null){int n=Math.min(data.getClipData().getItemCount(),6); for(int i=0;i<n;i++)uris.add(data.getClipData().getItemAt(i).getUri());}else if(data.getData()!=null)uris.add(data.getData()); busy=true; int g=generation; ContentResolver r=getActivity().getContentResolver(); io.execute(()->{String e="部分图片未能加入，请检查格式、大小与最多6张限制。";try{for(Uri u:uris){if(!ContentResolver.SCHEME_CONTENT.equals(u.getScheme()))throw new IllegalArgumentException(); try(InputStream in=r.openInputStream(u)){if(in==null)throw new IOException();store.add(SupportMediaClient.bounded(in));}} e="";}catch(Exception ignored){} final String err=e; main.post(()->{if(alive(g)){busy=false;render(err);}});});}
  /**
   * The stored bytes are read off the main thread. A null result means the read failed, and a
   * message is shown instead of the dialog.
   */
  private void preview(String key){ if(busy)return; int g=generation; busy=true; io.execute(()->{byte[] b=null; try{b=store.read(key);}catch(Exception ignored){} final byte[] r=b; main.post(()->{if(alive(g)){busy=false; if(r==null)render("私有图片读取失败"); else PrivateImageDialog.show(getActivity(),r);}});}); }
  /**
   * On success, store.uploaded binds the server result to this key; if that throws, the image is
   * not counted as uploaded. An uncertain failure marks the image unknown. A definite failure
   * after a receipt query offers a retry that sends the original bytes again under the same key.
   */
  private void upload(SupportAttachmentStore.Image im,boolean receipt){ if(busy)return; busy=true; int g=generation; SupportRepository.Callback cb=(ok,maybe,res,msg)->{if(!alive(g))return; busy=false; if(ok){try{store.uploaded(im.key,res);render("");}catch(Exception e){render("上传回执与原图不一致，尚未把它纳入反馈。");}} else{if(maybe)try{store.unknown(im.key);}catch(Exception ignored){} render(msg); if(!maybe&&receipt) new AlertDialog.Builder(getActivity()).setMessage("原编号暂无可核验回执，可使用同一编号重试原图片。").setNegativeButton("保留草稿",null).setPositiveButton("原编号重试",(d,w)->upload(im,false)).show();}};
    // The image is marked unknown before the bytes are sent, so a lost response leaves it in a
    // state that asks for a receipt on the next attempt. If that mark cannot be saved, nothing is
    // sent.
    if(receipt){host().runtime().support.uploadReceipt(im.key,cb);return;} io.execute(()->{byte[] b=null;try{b=store.read(im.key);}catch(Exception ignored){} final byte[] r=b; main.post(()->{if(!alive(g))return; if(r==null){busy=false;render("原图片无法安全读取，尚未上传");return;} try{store.unknown(im.key);}catch(Exception e){busy=false;render("原上传编号未能安全保存，尚未上传。");return;} host().runtime().support.upload(r,im.mime,im.key,cb);});});}
  /**
   * Raising generation makes every pending callback fail alive, so none of them touches the old
   * view.
   */
  @Override public void onDestroyView(){generation++;busy=false;super.onDestroyView();}
  /**
   * The executor is shut down with the fragment; any task still running posts a result that alive
   * then rejects.
   */
  @Override public void onDestroy(){io.shutdown();super.onDestroy();}}
