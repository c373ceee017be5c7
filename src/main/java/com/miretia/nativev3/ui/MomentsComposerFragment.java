/*
 * Runs the editor for posting a moment, or for changing a cover when the "cover" argument is set.
 * The user writes up to 2000 characters (post mode only) and picks media: up to nine images or one
 * lone video, or exactly one image for a cover. The draft is saved per user and mode, with a 500
 * ms debounce while typing. Publishing uploads the media one at a time, then stores a "pending"
 * record with a random client_id before posting, so an unclear result can later be checked by
 * receipt instead of posted twice. In post mode, topic settings are fetched on resume and every 60
 * s, and a generation counter discards stale replies.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements NativeBackGuard: onNativeBack returns true when it has taken over the back press with
 * a dialog, and false when the caller should simply pop the page.
 */
public final class MomentsComposerFragment extends Fragment implements NativeBackGuard {
	private MainActivity host;
	private Ui ui;
	private EditText text;
	private TextView counter,state;
	private LinearLayout selected;
	private Button publish;
	private MomentsMedia media;
	private Dialog dialog;
	/**
	 * busy is true while uploading or submitting. completed turns save() into a no-op that returns
	 * true, so the emptied draft is not written back. closed makes current() fail, so late
	 * callbacks stop.
	 */
	private boolean cover,busy,completed,closed;
	private SupportTextDraftStore store;
	/**
	 * Session captured when the view is created. current() compares the live session to it, so
	 * replies that arrive after an account switch are ignored.
	 */
	private SessionManager.Capture owner;
	/**
	 * Submission record holding client_id, action and fields. It is stored with the draft. While
	 * it is non-null the text is locked and the publish button becomes a check against the
	 * receipt.
	 */
	private JSONObject pending;
	private final List<Uri> uris=new ArrayList<Uri>();
	/**
	 * cameraUri is the capture target and survives view recreation through saved state.
	 * selectedVideo lets isVideo recognise the chosen video even when the content resolver reports
	 * no type.
	 */
	private Uri cameraUri,selectedVideo;
	private final Handler draftHandler=new Handler(Looper.getMainLooper());
	private MomentsTopicSettings topicSettings;
	private Button topicButton;
	private TextView topicHint,footerReminder;
	private Dialog topicPicker;
	/**
	 * Generation counter: each topic request records the incremented value and acts on its reply
	 * only if the counter has not moved. onPause and onDestroyView bump it to void in-flight
	 * replies.
	 */
	private int topicRequest;
	/**
	 * Makes sure the topic passed through forTopic is appended at most once, even though the
	 * config is reloaded repeatedly.
	 */
	private boolean requestedTopicApplied;
	private final Runnable saveDraft=this::save;
	/**
	 * Reloads topic settings and reschedules itself every 60 s. It stops once the page is no
	 * longer current or is in cover mode. onPause and onDestroyView remove it.
	 */
	private final Runnable topicReload=new Runnable(){
		@Override public void run(){
			if(!current()||cover)return;
			loadTopicConfig();
			draftHandler.postDelayed(this,60000L);
		}
	};
	static MomentsComposerFragment create(boolean cover){
		MomentsComposerFragment fragment=new MomentsComposerFragment();
		Bundle args=new Bundle();
		args.putBoolean("cover",cover);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Builds a post composer that appends the given topic once the config shows that topic id as
	 * active.
	 */
	static MomentsComposerFragment forTopic(String id,String title){
		MomentsComposerFragment fragment=create(false);
		fragment.getArguments().putString("topic_title",title);
		fragment.getArguments().putString("topic_id",id);
		return fragment;
	}
	private void appendTopic(String title){
		if(!current()||busy||pending!=null)return;
		String mention="@"+title,existing=text.getText().toString();
		if(existing.contains(mention))return;
		String result=(existing.isEmpty()?new StringBuilder():new StringBuilder().append(existing).append("\n"))
			.append(mention).append("\n").toString();
		if(result.length()>2000){
			host.notice("文字已接近上限","请留出话题文字的位置后再试。");
			return;
		}
		text.setText(result);
		text.setSelection(text.length());
		save();
	}
	/**
	 * The topic button shows only when the settings are enabled, composer_visible is on, and at
	 * least one topic is "active" with participation_enabled (a missing flag counts as true).
	 * Text, hint, placeholder and footer fall back to built-in strings.
	 */
	private void applyTopicConfig(JSONObject data){
		topicSettings=new MomentsTopicSettings(data);
		boolean participate=false;
		JSONArray list=data.optJSONArray("topics");
		if(list!=null)for(int i=0;i<list.length();i++){
			JSONObject item=list.optJSONObject(i);
			if(item!=null&&"active".equals(item.optString("state"))&&item.optBoolean("participation_enabled",true))
				participate=true;
		}
		boolean visible=topicSettings.enabled()&&topicSettings.show("composer_visible")&&participate;
		topicButton.setText(topicSettings.text("composer_button_text","@ 参与每周话题"));
		topicButton.setVisibility(visible?View.VISIBLE:View.GONE);
		topicHint.setText(topicSettings.text("composer_hint",""));
		// The hint needs both the visible button and non-empty text, so an empty composer_hint
		// hides it.
		topicHint.setVisibility(visible&&!topicHint.getText().toString().isEmpty()?View.VISIBLE:View.GONE);
		text.setHint(topicSettings.text("composer_placeholder","这一刻的想法…"));
		footerReminder.setText(topicSettings.text("composer_footer","文明发言，分享正能量，守护信用分"));
		footerReminder.setContentDescription(footerReminder.getText());
		footerReminder.setVisibility(topicSettings.show("composer_footer_visible")
			&&!footerReminder.getText().toString().isEmpty()?View.VISIBLE:View.GONE);
		// If topics have just become hidden while the picker is the current dialog, the picker is
		// closed so a stale choice cannot be made.
		if(!visible&&dialog!=null&&dialog==topicPicker){topicPicker.dismiss();topicPicker=null;}
		// The topic id from the arguments is matched against the list once, and only after the
		// controls are visible. A match also needs state "active".
		if(visible&&!requestedTopicApplied&&!getArguments().getString("topic_id","").isEmpty()&&list!=null){
			requestedTopicApplied=true;
			for(int i=0;i<list.length();i++){
				JSONObject item=list.optJSONObject(i);
				if(item!=null&&getArguments().getString("topic_id").equals(item.optString("id"))
					&&"active".equals(item.optString("state")))appendTopic(item.optString("title"));
			}
		}
	}
	/**
	 * Clearing topicSettings also disables a picker click that is still queued, because that
	 * handler checks for null before appending.
	 */
	private void hideTopicControls(){
		if(topicButton!=null)topicButton.setVisibility(View.GONE);
		if(topicHint!=null)topicHint.setVisibility(View.GONE);
		if(footerReminder!=null)footerReminder.setVisibility(View.GONE);
		topicSettings=null;
		if(topicPicker!=null){topicPicker.dismiss();topicPicker=null;}
	}
	/**
	 * Fetches the topic config in the background. A failed or empty reply hides every topic
	 * control instead of leaving old settings on screen.
	 */
	private void loadTopicConfig(){
		if(!current()||cover)return;
		int request=++topicRequest;
		host.runtime().api.post("api_moments_v3.php","topics",Collections.<String,String>emptyMap(),result->{
			if(!current()||request!=topicRequest)return;
			if(result.status==LegacyApiClient.Status.SUCCESS&&result.data!=null)applyTopicConfig(result.data);
			else hideTopicControls();
		});
	}
	/**
	 * Fetches the list afresh before showing the picker, so only topics active right now are
	 * offered. Busy or pending states are checked again on reply. The picker is stored in both
	 * topicPicker and dialog, so applyTopicConfig and onDestroyView can dismiss it.
	 */
	private void chooseTopic(){
		if(!current()||busy||pending!=null)return;
		int request=++topicRequest;
		host.runtime().api.post("api_moments_v3.php","topics",Collections.<String,String>emptyMap(),result->{
			if(!current()||request!=topicRequest||busy||pending!=null)return;
			if(result.status!=LegacyApiClient.Status.SUCCESS||result.data==null){
				hideTopicControls();host.notice("话题暂未读取","请稍后重试，草稿已保留。");return;
			}
			applyTopicConfig(result.data);
			final List<String> titles=new ArrayList<String>();
			JSONArray list=result.data.optJSONArray("topics");
			if(topicSettings.enabled()&&topicSettings.show("composer_visible")&&list!=null)for(int i=0;i<list.length();i++){
				JSONObject item=list.optJSONObject(i);
				if(item!=null&&"active".equals(item.optString("state"))
					&&item.optBoolean("participation_enabled",true))titles.add(item.optString("title"));
			}
			if(titles.isEmpty()){host.notice(topicSettings.text("empty_title","暂无可参与的话题"),
				topicSettings.text("empty_message","请稍后再来看看。"));return;}
			topicPicker=dialog=new AlertDialog.Builder(host).setTitle(topicSettings.text("picker_title","选择本周话题"))
				.setItems(titles.toArray(new String[0]),(d,which)->{
					// Settings are checked again at click time, because a reload may have hidden
					// topics while the list was open.
					if(topicSettings!=null&&topicSettings.enabled()&&topicSettings.show("composer_visible"))
						appendTopic(titles.get(which));
				})
				.setNegativeButton("取消",null).show();
		});
	}
	/**
	 * Cover mode is ready with exactly one item. Post mode is ready with non-blank text or any
	 * media. While pending, publish stays enabled without content so the result can be checked.
	 */
	private void refreshActions(){
		if(publish==null||text==null)return;
		boolean ready=cover?uris.size()==1:!text.getText().toString().trim().isEmpty()||!uris.isEmpty();
		publish.setEnabled(!busy&&(pending!=null||ready));
		text.setEnabled(!busy&&pending==null);
		if(counter!=null){
			int count=text.length();
			counter.setText(count+" / 2000");
			// The counter appears only near the limit, e.g. 1850 characters shows "1850 / 2000".
			// Below 1800 it is hidden.
			counter.setVisibility(count>=1800?View.VISIBLE:View.GONE);
		}
	}
	@Override public boolean onNativeBack(){
		if(!current())return false;
		// During upload or submission, leaving keeps the draft together with pending. On return,
		// the publish button checks the receipt instead of starting a new post.
		if(pending!=null||busy){
			dialog=new AlertDialog.Builder(host).setTitle("保留进度并返回？")
				.setMessage("发布结果可在再次进入时继续核对，避免重复发表。")
				.setNegativeButton("继续等待",null)
				.setPositiveButton("保留并返回",(d,which)->{
					if(save())leaveEditor();else state.setText("草稿暂未保存，请稍后重试");
				}).show();
			return true;
		}
		// A blank draft with no media returns false, so back leaves at once with no prompt.
		if(text.getText().toString().trim().isEmpty()&&uris.isEmpty())return false;
		dialog=new AlertDialog.Builder(host).setTitle("保留这条动态？")
			.setItems(new String[]{"保留草稿","不保留","继续编辑"},(d,which)->{
				if(which==2)return;
				if(which==0){
					if(!save()){state.setText("草稿暂未保存，请稍后重试");return;}
					leaveEditor();
				}else{
					// completed is set before the store is cleared, so saves from onPause or
					// onDestroyView cannot restore the text. It is reset if clearing fails.
					completed=true;
					try{
						store.save(new JSONObject());
					}catch(Exception error){
						completed=false;state.setText("暂时无法清除草稿");return;
					}
					leaveEditor();
				}
			}).show();
		return true;
	}
	/**
	 * closed is set first so any pending network or media callback fails current() and does
	 * nothing after the pop.
	 */
	private void leaveEditor(){
		closed=true;
		draftHandler.removeCallbacks(saveDraft);
		if(media!=null)media.close();
		getFragmentManager().popBackStack();
	}
	/**
	 * False after leaving, when detached, before the session is captured, or when another session
	 * is now active.
	 */
	private boolean current(){
		return !closed&&isAdded()&&owner!=null&&host.runtime().sessions.current(owner);
	}
	/**
	 * Builds the views, then loads the draft into them. The text watcher is attached only after
	 * the draft text is set, so loading neither triggers a debounce save nor uses the wrong ready
	 * state.
	 */
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup parent,Bundle savedState){
		host=(MainActivity)getActivity();ui=new Ui(host);closed=false;
		owner=host.runtime().sessions.capture();
		cover=getArguments().getBoolean("cover");
		if(savedState!=null&&savedState.getString("camera_uri")!=null)cameraUri=Uri.parse(savedState.getString("camera_uri"));
		media=new MomentsMedia(host);
		LinearLayout root=ui.col();root.setBackgroundColor(0xff181818);
		FrameLayout top=new FrameLayout(host);
		top.setPadding(ui.d(12),0,ui.d(12),0);
		TextView title=ui.text(cover?"更换封面":"发表动态",17,0xffd6d6d6,true);
		title.setGravity(Gravity.CENTER);
		title.setPadding(ui.d(76),0,ui.d(76),0);
		top.addView(title,new FrameLayout.LayoutParams(-1,-1));
		TextView cancel=ui.text("取消",16,0xffd6d6d6,false);
		cancel.setGravity(Gravity.CENTER);
		cancel.setContentDescription("取消发表");
		ui.touch(cancel,0xff181818,6);
		top.addView(cancel,new FrameLayout.LayoutParams(ui.d(60),-1,Gravity.START));
		cancel.setOnClickListener(view->{
			// If onNativeBack does not take over (for example, the draft is empty), cancel pops
			// the page directly.
			if(!onNativeBack())getFragmentManager().popBackStack();
		});
		publish=ui.button("发表",true,this::begin);
		publish.setTextSize(15);
		publish.setMinHeight(0);
		publish.setMinimumHeight(0);
		publish.setBackground(new InsetDrawable(
			ui.actionBackground(true,6),0,ui.d(7),0,ui.d(7)));
		FrameLayout.LayoutParams publishParams=new FrameLayout.LayoutParams(ui.d(64),ui.d(48),Gravity.END|Gravity.CENTER_VERTICAL);
		top.addView(publish,publishParams);
		ui.add(root,top,54);
		LinearLayout body=ui.col();
		body.setBackgroundColor(0xff181818);
		body.setPadding(ui.d(20),ui.d(12),ui.d(20),ui.d(28));
		text=ui.field("这一刻的想法…",false,true);text.setTextSize(17);
		text.setMinLines(3);text.setMaxLines(8);text.setMinimumHeight(ui.d(112));
		text.setPadding(0,ui.d(6),0,ui.d(12));
		text.setGravity(Gravity.TOP|Gravity.START);
		text.setBackgroundColor(0);
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
		text.setSingleLine(false);text.setInputType(android.text.InputType.TYPE_CLASS_TEXT|
			android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE|
			android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		ui.add(body,text,ViewGroup.LayoutParams.WRAP_CONTENT);
		if(cover)text.setVisibility(View.GONE);
		if(!cover){
			topicButton=ui.button("",false,this::chooseTopic);
			topicButton.setVisibility(View.GONE);
			ui.add(body,topicButton,44);
			topicHint=ui.text("",12,0xff909090,false);
			topicHint.setVisibility(View.GONE);
			topicHint.setPadding(0,ui.d(6),0,ui.d(10));
			ui.add(body,topicHint,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		counter=ui.text("",12,0xff909090,false);counter.setGravity(Gravity.END);
		counter.setVisibility(View.GONE);
		ui.add(body,counter,22);
		selected=ui.col();ui.add(body,selected,-2);
		state=ui.status(body,"");
		ui.gap(body,16);
		ui.line(body);
		if(!cover){
			TextView audience=ui.text("所有热爱用户可见（包括非好友）",14,0xff909090,false);
			audience.setGravity(Gravity.CENTER_VERTICAL);
			ui.add(body,audience,48);
		}
		if(!cover){
			footerReminder=ui.text("",12,0xff909090,false);
			footerReminder.setVisibility(View.GONE);
			footerReminder.setGravity(Gravity.CENTER_VERTICAL);
			footerReminder.setPadding(0,ui.d(2),0,ui.d(6));
			footerReminder.setMinHeight(ui.d(40));
			footerReminder.setContentDescription("文明发言，分享正能量，守护信用分。点击查看信用规则");
			ui.touch(footerReminder,0xff181818,4);
			footerReminder.setOnClickListener(view->{
				if(!current()||busy)return;
				save();
				host.show(CreditRulesFragment.create(null),true);
			});
			ui.add(body,footerReminder,-2);
		}
		try{
			// The store is keyed by user id and mode, so cover and post drafts never overwrite
			// each other.
			store=new SupportTextDraftStore(host.runtime().storageContext(),owner.stamp.uid,
				cover?"moments_cover_draft":"moments_post_draft");
			JSONObject draft=store.load();
			text.setText(draft.optString("text"));
			String draftVideo=draft.optString("video_uri");
			selectedVideo=draftVideo.isEmpty()?null:Uri.parse(draftVideo);
			uris.clear();
			JSONArray loaded=draft.optJSONArray("uris");
			// Stored uris are capped at the mode's limit: 1 for a cover, 9 for a post.
			if(loaded!=null)for(int i=0;i<Math.min(cover?1:9,loaded.length());i++){
				Uri uri=Uri.parse(loaded.optString(i));uris.add(uri);
			}
			pending=draft.optJSONObject("pending");
		}catch(Exception error){
			// A load failure keeps whatever was read before it and leaves the editor usable, with
			// a status message.
			state.setText("草稿暂不能读取");
		}
		text.addTextChangedListener(new TextWatcher(){
			@Override public void beforeTextChanged(CharSequence value,int start,int count,int after){}
			// Each keystroke restarts a 500 ms timer, so a burst of typing leads to a single save.
			@Override public void onTextChanged(CharSequence value,int start,int before,int count){
				refreshActions();
				draftHandler.removeCallbacks(saveDraft);
				draftHandler.postDelayed(saveDraft,500);
			}
			@Override public void afterTextChanged(Editable value){}
		});
		updateSelection();
		root.addView(ui.scroll(body),new LinearLayout.LayoutParams(-1,0,1));
		return root;
	}
	/**
	 * Rebuilds the whole tile grid from uris. Every change calls it, so the index captured by each
	 * delete handler matches the list.
	 */
	private void updateSelection(){
		selected.removeAllViews();
		ResponsiveGrid grid=new ResponsiveGrid(host,ui);
		grid.setColumnCount(3);
		for(int index=0;index<uris.size();index++){
			final int itemIndex=index;
			final Uri uri=uris.get(index);final FrameLayout tile=new FrameLayout(host);
			tile.setBackground(ui.bg(0xff292a2c,7,false));tile.setClipToOutline(true);
			ImageView thumb=new ImageView(host);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			tile.addView(thumb,new FrameLayout.LayoutParams(-1,-1));
			media.local(thumb,uri);
			tile.setContentDescription((isVideo(uri)?"预览视频 ":"预览图片 ")+(itemIndex+1));
			tile.setOnClickListener(view->preview(uri,thumb.getDrawable()));
			if(isVideo(uri))tile.addView(SocialStyle.icon(host,ui,"play",26,0xffffffff),new FrameLayout.LayoutParams(ui.d(28),ui.d(28),Gravity.CENTER));
			FrameLayout delete=new FrameLayout(host);
			delete.setContentDescription("移除媒体 "+(itemIndex+1));
			TextView deleteText=ui.text("×",20,0xffffffff,false);
			deleteText.setGravity(Gravity.CENTER);deleteText.setBackground(ui.bg(0xaa000000,11,false));
			FrameLayout.LayoutParams dp=new FrameLayout.LayoutParams(ui.d(23),ui.d(23),Gravity.END|Gravity.TOP);
			dp.topMargin=ui.d(4);dp.rightMargin=ui.d(4);delete.addView(deleteText,dp);
			tile.addView(delete,new FrameLayout.LayoutParams(ui.d(40),ui.d(40),Gravity.END|Gravity.TOP));
			delete.setOnClickListener(view->{
				// Removal is blocked while uploading or pending, because upload indexes into uris
				// and pending records the uploaded ids.
				if(busy||pending!=null)return;
				if(uri.equals(selectedVideo))selectedVideo=null;
				uris.remove(itemIndex);updateSelection();save();
			});grid.addTile(tile);
		}
		// Only the first item is checked: onActivityResult keeps a video as the sole item.
		boolean videoExists=!uris.isEmpty()&&isVideo(uris.get(0));
		// The add tile is hidden at capacity, while pending, or once a video is chosen.
		if(uris.size()<(cover?1:9)&&pending==null&&!videoExists){FrameLayout add=new FrameLayout(host);
			ui.touch(add,0xff27282a,7);LinearLayout column=ui.col();column.setGravity(Gravity.CENTER);
			column.addView(SocialStyle.icon(host,ui,"plus",27,0xff909090),new LinearLayout.LayoutParams(ui.d(32),ui.d(32)));
			TextView label=ui.text(cover?"选择封面":"照片 / 视频",12,0xff909090,false);
			label.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(-2,-2);
			labelParams.topMargin=ui.d(7);column.addView(label,labelParams);
			add.addView(column,new FrameLayout.LayoutParams(-1,-1));
			add.setContentDescription("添加照片或视频");
			add.setOnClickListener(view->choose());
			grid.addTile(add);
		}
		ui.add(selected,grid,-2);
		if(pending!=null){
			publish.setText("核对");
			state.setText("发布结果待核对，点击右上角继续");
		}
		else publish.setText("发表");
		refreshActions();
	}
	/**
	 * For video, the passed thumbnail and a spinner cover the player until the first frame
	 * renders, and playback stops on dismiss. For images, the thumbnail is shown while the full
	 * image loads into the zoom view.
	 */
	private void preview(Uri uri,Drawable image){
		if(!current())return;
		Dialog dialog=new Dialog(host,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.dialog=dialog;
		FrameLayout root=new FrameLayout(host);root.setBackgroundColor(0xff000000);
		dialog.setContentView(root);
		TextView close=ui.text("关闭",16,0xffffffff,false);
		close.setGravity(Gravity.CENTER);close.setContentDescription("关闭预览");FrameLayout.LayoutParams closeParams=new FrameLayout.LayoutParams(ui.d(64),ui.d(48),Gravity.START|Gravity.TOP);
		if(isVideo(uri)){
			VideoView video=new VideoView(host);
			root.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
			ProgressBar progress=new ProgressBar(host);
			root.addView(progress,new FrameLayout.LayoutParams(ui.d(36),ui.d(36),Gravity.CENTER));
			ImageView thumbnail=new ImageView(host);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumbnail.setImageDrawable(image);
			root.addView(thumbnail,new FrameLayout.LayoutParams(-1,-1));
			progress.bringToFront();
			MediaController controller=new MediaController(host);controller.setAnchorView(video);video.setMediaController(controller);
			video.setVideoURI(uri);
			video.setOnPreparedListener(player->{
				player.setOnInfoListener((media,what,extra)->{
					if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
						thumbnail.setVisibility(View.GONE);progress.setVisibility(View.GONE);
					}
					return false;
				});
				video.start();
			});
			video.setOnErrorListener((player,what,extra)->{
				progress.setVisibility(View.GONE);
				host.notice("暂时无法预览","可重新选择视频后再试。");return true;
			});
			dialog.setOnDismissListener(value->video.stopPlayback());
		}else{
			MessageZoomImageView zoomView=new MessageZoomImageView(host);
			zoomView.setContentDescription("图片预览，双击或双指缩放");
			zoomView.setImageDrawable(image);
			root.addView(zoomView,new FrameLayout.LayoutParams(-1,-1));
			dialog.setOnDismissListener(value->zoomView.setImageDrawable(null));
			ProgressBar progress=new ProgressBar(host);
			root.addView(progress,new FrameLayout.LayoutParams(ui.d(32),ui.d(32),Gravity.CENTER));
			media.localPreview(zoomView,uri,success->{
				progress.setVisibility(View.GONE);
				if(!success)host.notice("暂时无法预览","请重新选择图片后再试。");
			});
		}
		root.addView(close,closeParams);
		close.setOnClickListener(view->dialog.dismiss());
		dialog.show();PageTheme.dialog(dialog);
	}
	/**
	 * Uses the chosen-video marker first, then the resolver's MIME type. A resolver exception
	 * counts as not a video.
	 */
	private boolean isVideo(Uri uri){
		if(uri.equals(selectedVideo))return true;
		try{
			String type=host.getContentResolver().getType(uri);return type!=null&&type.startsWith("video/");
		}catch(RuntimeException error){return false;}
	}
	private void choose(){
		if(!current()||busy)return;
		// The video option is offered only in post mode with nothing selected yet, since a video
		// must be alone.
		String[] options=cover||!uris.isEmpty()?new String[]{"拍照","选择图片"}:
			new String[]{"拍照","选择图片","选择视频"};
		dialog=new AlertDialog.Builder(host).setItems(options,(item,which)->{
			if(which==0)camera();
			else if(which==1){
				// The picker limit is the space left: a post with 4 items may add 5 more.
				if(!MediaPicker.openImages(this,3021,cover?1:9-uris.size()))
					state.setText("暂时无法打开系统相册");
			}
			else if(!MediaPicker.open(this,"video/*",3023))state.setText("暂时无法打开视频选择器");
		}).show();
	}
	/**
	 * Refuses while the rtc component reports itself active. Otherwise it creates a temp JPEG in
	 * the cache, exposes it through FileProvider, and grants the camera app write access by both
	 * flags and ClipData.
	 */
	private void camera(){
		if(host.runtime().rtc.active()){
			host.notice("相机正在使用","直播或通话期间，请从相册选择图片。");
			return;
		}
		try{
			File directory=new File(host.getCacheDir(),"chat_camera");
			if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException();
			File file=File.createTempFile("moment-",".jpg",directory);
			cameraUri=FileProvider.getUriForFile(host,
				host.getPackageName()+".chatcapture",file);
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setClipData(ClipData.newRawUri("photo",cameraUri));startActivityForResult(intent,3022);
		}catch(Exception error){
			host.notice("暂时无法拍照","请检查系统相机是否可用，也可以从相册选择。");
		}
	}
	/**
	 * Merges the picked uris into the current list, skipping duplicates, and validates the whole
	 * result before changing anything. For example, 7 images plus 3 new gives 10, which is over 9,
	 * so the whole pick is rejected and the list stays as it was.
	 */
	@Override public void onActivityResult(int request,int result,Intent data){
		super.onActivityResult(request,result,data);
		if(!current()||result!=Activity.RESULT_OK)return;
		ArrayList<Uri> incoming=new ArrayList<Uri>();
		if(request==3022&&cameraUri!=null)incoming.add(cameraUri);
		if((request==3021||request==3023)&&data!=null){
			if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)
				incoming.add(data.getClipData().getItemAt(i).getUri());
			else if(data.getData()!=null)incoming.add(data.getData());
			// Tries to keep read access across restarts, since the draft stores these uris.
			// Sources that do not offer persistable grants are ignored.
			for(Uri uri:incoming)try{host.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception error){}
		}
		List<Uri> merged=new ArrayList<Uri>(uris);
		for(Uri uri:incoming)if(!merged.contains(uri))merged.add(uri);
		// A result counts as video if it came from the video picker or if any merged item resolves
		// as video. Video is then allowed only in post mode and only as the single item.
		boolean video=request==3023&&!incoming.isEmpty();
		for(Uri uri:merged)video|=isVideo(uri);
		if(merged.size()>(cover?1:9)||video&&(cover||merged.size()>1)){
			host.notice("请选择图片或一个视频",cover?"封面请选择一张图片":"最多9张图片，视频请单独发布。");
			return;
		}
		uris.clear();uris.addAll(merged);
		// The marker records the first item as the video, which the check above guarantees is the
		// only one.
		selectedVideo=video?merged.get(0):null;updateSelection();save();
	}
	/**
	 * Writes text, uris, video marker and any pending record. It returns false, instead of
	 * throwing, when the store is missing, the page is not current, or writing fails.
	 */
	private boolean save(){
		if(completed)return true;
		if(store==null||!current())return false;
		try{JSONArray array=new JSONArray();
			for(Uri uri:uris)array.put(uri.toString());
			JSONObject draft=new JSONObject().put("text",text.getText().toString())
				.put("visibility","public").put("video_uri",selectedVideo==null?"":
				selectedVideo.toString()).put("uris",array);
			if(pending!=null)draft.put("pending",pending);
			store.save(draft);
			return true;
		}catch(Exception error){return false;}
	}
	private void begin(){
		if(!current()||busy)return;
		// With a pending record, publish checks the receipt instead of uploading again.
		if(pending!=null){recover();return;}
		String body=text.getText().toString().trim();
		if(cover&&uris.size()!=1||!cover&&body.isEmpty()&&uris.isEmpty()){
			host.notice("还没有内容",cover?"请选择一张封面图片":"写点内容或选择图片、视频。");return;
		}
		// The draft is saved before busy is set, so a failed save leaves the editor as it was.
		if(!save()){finishError("草稿暂不能保存，请稍后重试");return;}
		busy=true;refreshActions();state.setText(uris.isEmpty()?"正在发表…":"正在上传…");upload(0,new JSONArray(),body);
	}
	/**
	 * Uploads items in order by recursing from each callback and collecting server ids. For
	 * example, two images give ids ["a","b"], sent as the string "[\"a\",\"b\"]". If an upload
	 * fails, finishError leaves pending null, so a retry uploads from the first item again.
	 */
	private void upload(int index,JSONArray ids,String body){
		if(!current())return;
		if(index>=uris.size()){
			try{
				// A new client_id is made per attempt. It is saved with pending before submitting,
				// so a post that reaches the server can be found by receipt after a restart.
				pending=new JSONObject().put("client_id",UUID.randomUUID().toString())
					.put("action",cover?"cover":"create");
				if(cover)pending.put("media_id",ids.getString(0));
				else pending.put("content",body).put("visibility","public").put("media_ids",ids.toString());
				// If pending cannot be saved, nothing is submitted, because an unsaved client_id
				// could not be checked later.
				if(!save()){pending=null;finishError("发布资料暂不能保存，请重试");return;}
				submit();
			}catch(Exception error){finishError("发布资料暂不能保存，请重试");}return;
		}
		state.setText("正在上传 "+(index+1)+" / "+uris.size());
		Uri uri=uris.get(index);
		media.upload(uri,isVideo(uri),(data,error)->{
			if(!current())return;
			if(data==null){finishError(error);return;}
			ids.put(data.optString("id"));upload(index+1,ids,body);
		});
	}
	/**
	 * Every pending key except "action" is sent as a field, and "action" picks the server
	 * operation. Success completes the post. The listed rejection codes are final, so pending is
	 * cleared and the content stays editable. Any other outcome keeps pending for a later receipt
	 * check.
	 */
	private void submit(){
		Map<String,String> fields=new HashMap<String,String>();
		Iterator<String> keys=pending.keys();
		while(keys.hasNext()){String key=keys.next();if(!key.equals("action"))fields.put(key,pending.optString(key));}
		host.runtime().api.post("api_moments_v3.php",pending.optString("action"),fields,result->{
			if(!current())return;
			if(result.status==LegacyApiClient.Status.SUCCESS){complete();return;}
			if(result.status==LegacyApiClient.Status.REJECTED&&Arrays.asList("BAD_TEXT","BAD_POST","BAD_MEDIA","BAD_VISIBILITY","BAD_NONCE","NOT_FOUND","FORBIDDEN","CREDIT_BLOCKED").contains(result.errorCode)){
				pending=null;text.setEnabled(true);publish.setText("发表");save();
				finishError(result.message);updateSelection();return;
			}
			busy=false;publish.setEnabled(true);updateSelection();
			state.setText("结果待确认，点击核对后继续");
		});
	}
	/**
	 * Asks whether the server holds a post with this client_id. If found, the post completes. If
	 * not, the same record is submitted again, so the server sees one client_id. A non-public
	 * visibility in post mode clears pending instead. A failed lookup keeps pending for another
	 * try.
	 */
	private void recover(){
		busy=true;publish.setEnabled(false);
		host.runtime().api.post("api_moments_v3.php","receipt",
			MomentsFragment.fields("client_id",pending.optString("client_id")),result->{
			if(!current())return;
			if(result.status==LegacyApiClient.Status.SUCCESS&&result.data!=null){
				if(result.data.optBoolean("found"))complete();
				else if(cover||"public".equals(pending.optString("visibility","public")))submit();
				else{
					pending=null;save();updateSelection();
					finishError("社区新动态对所有热爱用户可见。请确认后再发表。");
				}
			}else finishError("暂未确认发布结果，请稍后核对");
		});
	}
	/**
	 * Marks completion before emptying the store, so the saves from onPause and onDestroyView
	 * during the pop cannot write the draft back.
	 */
	private void complete(){
		MomentsFragment.contentChanged();
		completed=true;
		try{store.save(new JSONObject());}catch(Exception error){}
		pending=null;busy=false;getFragmentManager().popBackStack();
	}
	/**
	 * Unlocks the editor and shows the message. pending is left as it is, so the caller decides
	 * whether a receipt check is still needed.
	 */
	private void finishError(String message){
		busy=false;refreshActions();state.setText(message);
	}
	/**
	 * Saves the draft and keeps the camera target, so a capture result that arrives after
	 * recreation still finds its file.
	 */
	@Override public void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);save();if(cameraUri!=null)state.putString("camera_uri",cameraUri.toString());
	}
	/**
	 * Loads topics right away, then schedules the reload, removing any earlier copy so only one
	 * chain of 60 s reloads runs.
	 */
	@Override public void onResume(){
		super.onResume();
		if(!cover){
			loadTopicConfig();
			draftHandler.removeCallbacks(topicReload);
			draftHandler.postDelayed(topicReload,60000L);
		}
	}
	/**
	 * Voids in-flight topic replies, stops both timers, and writes the draft at once instead of
	 * waiting for the debounce.
	 */
	@Override public void onPause(){
		topicRequest++;
		draftHandler.removeCallbacks(topicReload);
		draftHandler.removeCallbacks(saveDraft);
		save();
		super.onPause();
	}
	/**
	 * Saves before closed is set, because save() returns false once current() fails.
	 */
	@Override public void onDestroyView(){
		topicRequest++;
		draftHandler.removeCallbacks(topicReload);
		draftHandler.removeCallbacks(saveDraft);
		save();
		closed=true;
		if(dialog!=null)dialog.dismiss();if(media!=null)media.close();super.onDestroyView();
	}
	/**
	 * Three-column grid whose square tiles are resized in onMeasure to fit the width. Tiles start
	 * at 100dp only as a placeholder.
	 */
	private static final class ResponsiveGrid extends GridLayout{
		private final Ui ui;
		ResponsiveGrid(Context context,Ui viewBuilder){
			super(context);ui=viewBuilder;setUseDefaultMargins(false);
		}
		void addTile(View tile){
			LayoutParams params=new LayoutParams();
			params.width=params.height=ui.d(100);addView(tile,params);
		}
		@Override protected void onMeasure(int widthSpec,int heightSpec){
			int gap=ui.d(6),width=MeasureSpec.getSize(widthSpec);
			// Each tile size is the width less two gaps, divided by three. For example, 330 px
			// wide with an 18 px gap gives (330-36)/3 = 98 px. The minimum of 1 keeps sizes
			// positive on tiny widths.
			int size=Math.max(1,(width-gap*2)/3);
			for(int i=0;i<getChildCount();i++){
				LayoutParams params=(LayoutParams)getChildAt(i).getLayoutParams();
				params.height=params.width=size;
				params.columnSpec=GridLayout.spec(i%3);
				params.rowSpec=GridLayout.spec(i/3);
				// Every tile gets a bottom gap, and every column except the third gets a right
				// gap, so the row fills exactly the measured width.
				params.setMargins(0,0,i%3==2?0:gap,gap);
			}
			super.onMeasure(widthSpec,heightSpec);
		}
	}
}
