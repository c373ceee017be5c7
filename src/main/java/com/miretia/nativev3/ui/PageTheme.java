/*
 * Recolours activity and dialog view trees between a dark base palette and a light variant, with
 * the mode read from ThemePreferences. Lifecycle callbacks theme each activity and attach a Watch
 * to its decor view, which repaints before a draw when layout, focus or scrolling marks it dirty
 * or when the shared revision counter has moved. apply walks a view tree, repainting background
 * drawables, strokes, icon tints and text colours. Weak maps keep each object's canonical dark
 * colour and the colour last applied, so repeated passes never compound the mapping, and a colour
 * set elsewhere is noticed and re-canonicalised. The static light flag and revision counter are
 * shared by every watcher and dialog listener.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretia.nativev3.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Activities are weakly keyed, so a leaked activity does not stay registered here.
 */
public final class PageTheme { private static final Map<Activity,Watch> activities=new WeakHashMap<>();
 private static final Map<Drawable,Paint> paints=new WeakHashMap<>(); private static final Map<GradientDrawable,Stroke> strokes=new WeakHashMap<>();
 private static final Map<ImageView,Integer> iconTints=new WeakHashMap<>(); private static final Map<TextView,TextPaint> texts=new WeakHashMap<>();
 /**
  * Order matters: disabled, checked, selected, then the empty default set, which stateColor treats
  * as the last index.
  */
 private static final int[][] STATES={{-android.R.attr.state_enabled},{android.R.attr.state_checked},{android.R.attr.state_selected},{}};
 /**
  * revision grows on each mode refresh; cached states store the revision they were painted at, so
  * a bump forces a full repaint.
  */
 private static boolean light; private static long revision;
 /**
  * In dark mode both mappings return their input unchanged.
  */
 private PageTheme(){} public static boolean light(){return light;} public static int surface(int v){return light?PageColorPolicy.surface(v):v;} public static int ink(int v){return light?PageColorPolicy.ink(v):v;}

 /**
  * Created activities are themed and watched, destroyed ones have their listeners removed, and
  * resumed ones re-read the preference and are marked dirty so a change made on another screen is
  * picked up.
  */
 public static void initialize(Application app){ThemePreferences.initialize(app); app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
  @Override public void onActivityCreated(Activity a,Bundle b){select(a,false);watch(a);} @Override public void onActivityDestroyed(Activity a){Watch w=activities.remove(a); if(w!=null)w.close();}
  @Override public void onActivityResumed(Activity a){select(a,false);Watch w=activities.get(a);if(w!=null)w.dirty=true;} @Override public void onActivityPaused(Activity a){} @Override public void onActivitySaveInstanceState(Activity a,Bundle b){} @Override public void onActivityStarted(Activity a){} @Override public void onActivityStopped(Activity a){}});}

 /**
  * Iterates a copy of the key set because the weak map can drop entries while looping, and
  * repaints immediately instead of waiting for the next pre-draw.
  */
 public static void refreshAll(){light=ThemePreferences.light(ThemePreferences.application());revision++;for(Activity a:new ArrayList<>(activities.keySet()))if(a!=null&&!a.isFinishing()){select(a,light);Watch w=activities.get(a);if(w!=null)w.dirty=true;View r=a.getWindow().getDecorView();apply(r);r.invalidate();}}
 /**
  * Updates the shared light flag from the activity's preference, then sets the matching theme and
  * system bar colours.
  */
 public static void select(Activity a,boolean daily){if(a==null)return;light=ThemePreferences.light(a);a.setTheme(light?R.style.Theme_Reai_Light:R.style.Theme_Reai);AppTheme.systemBars(a.getWindow());}
 public static void selectFor(Activity a,Fragment f){select(a,false);} public static void install(Activity a,int fallback){select(a,false);watch(a);}
 /**
  * The containsKey guard keeps listeners from being added twice when both install and
  * onActivityCreated reach here.
  */
 private static void watch(Activity a){if(!activities.containsKey(a)){Watch w=new Watch(a);activities.put(a,w);w.attach();}}
 /**
  * Stores the dark stroke colour so later paint passes can remap it for whichever mode is current.
  */
 public static void border(GradientDrawable d,int width,int color){strokes.put(d,new Stroke(width,color));d.setStroke(width,surface(color));}
 /**
  * Paints once, then a tag ensures each decor gets only one listener pair; layout sets the dirty
  * flag and pre-draw repaints when it is set or the revision moved, always letting the draw
  * continue.
  */
 public static void dialog(Dialog d){if(d==null||d.getWindow()==null)return;View root=d.getWindow().getDecorView();apply(root);if(Boolean.TRUE.equals(root.getTag(R.id.appearance_dialog_watch)))return;root.setTag(R.id.appearance_dialog_watch,Boolean.TRUE);final boolean[] dirty={false};root.getViewTreeObserver().addOnGlobalLayoutListener(()->dirty[0]=true);root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){long seen=revision;@Override public boolean onPreDraw(){if(dirty[0]||seen!=revision){dirty[0]=false;seen=revision;apply(root);}return true;}});}
 /**
  * Stores the dark base and the applied list; because seen starts at -1, the next apply pass
  * re-tints from that base.
  */
 public static void text(TextView v,int value){TextPaint p=new TextPaint();p.base=ColorStateList.valueOf(AppTheme.darkTextColor(value));p.last=tint(p.base,true);texts.put(v,p);v.setTextColor(p.last);}
 /**
  * Records the dark value as base and the applied value as last, so paint can tell later whether
  * other code replaced the fill.
  */
 public static void background(GradientDrawable d,int value){int dark=AppTheme.darkSurfaceColor(value), current=light?PageColorPolicy.surface(dark):dark;d.setColor(current);paints.put(d,new Paint(dark,current));}
 public static void preserve(View view){view.setTag(R.id.appearance_preserve_media,Boolean.TRUE);}
 /**
  * Views whose own colours are left alone: image, surface, texture and web views, the listed class
  * names, or views tagged by preserve; apply still descends into their children.
  */
 private static boolean media(View view){String name=view.getClass().getSimpleName();return view instanceof ImageView||view instanceof SurfaceView||view instanceof TextureView||view instanceof WebView||name.equals("GroupLivePanel")||name.equals("BrandLaunchView")||name.equals("RtcVideoLayout")||name.equals("TempleHallView")||name.equals("PublicArtworkView")||Boolean.TRUE.equals(view.getTag(R.id.appearance_preserve_media));}
 /**
  * Returns a representative fill, using the current state of a state list and the first layer of a
  * ripple, or null when none can be read.
  */
 private static Integer color(Drawable drawable){if(drawable instanceof ColorDrawable)return ((ColorDrawable)drawable).getColor();if(drawable instanceof GradientDrawable){ColorStateList c=((GradientDrawable)drawable).getColor();return c==null?null:c.getDefaultColor();}if(drawable instanceof StateListDrawable)return color(drawable.getCurrent());if(drawable instanceof RippleDrawable){RippleDrawable ripple=(RippleDrawable)drawable;return ripple.getNumberOfLayers()>0?color(ripple.getDrawable(0)):null;}return null;}
 /**
  * Decides whether text sits on a coloured fill and should stay light. Plain buttons always do.
  * Otherwise it walks up from the view to the nearest opaque fill: black returns true, and any
  * other colour needs saturation above 0.22 and brightness above 0.15, so a fill at hue 200,
  * saturation 0.6 and value 0.8 is true while a grey at value 0.9 is false. Translucent fills are
  * skipped, and finding no fill gives false.
  */
 private static boolean whiteLabel(View view){if(view instanceof Button&&!(view instanceof CompoundButton))return true;View parent=view;while(parent!=null){Integer fill=color(parent.getBackground());if(fill!=null&&Color.alpha(fill)==255){if(fill==-16777216)return true;float[] hsv=new float[3];Color.colorToHSV(fill,hsv);return hsv[1]>.22f&&hsv[2]>.15f;}parent=parent.getParent() instanceof View?(View)parent.getParent():null;}return false;}
 // Maps the light surface palette back to the dark colours it stands for.
 private static int canonicalSurface(int value){if(!light)return value;switch(value){case -2171170:case -1446929:return -14540254;case -1249550:case -657672:return -14408668;case -855310:case -591879:return -15658735;case -4639:return -12966116;case -1:return -15198184;default:return value;}}
 // Maps the light ink palette back to the dark colours it stands for.
 private static int canonicalInk(int value){if(!light)return value;switch(value){case -15263716:case -14737633:case -14671580:return -2697514;case -10460052:case -9934744:case -9407365:return -7303024;default:return value;}}
 /**
  * Web views get their own handling, and their children are not visited.
  */
 public static void apply(View root){if(root==null)return;if(root instanceof WebView){OwnedWebAppearance.apply((WebView)root,false);return;}
  // An icon's filter is set only when the mapped tint differs from the last one recorded, which
  // avoids needless redraws. For text, an identity mismatch between the stored last list and the
  // view's current list means other code set a colour, so the base is re-derived. A re-tint
  // happens when the base, the revision or the light-label status changes. Hints follow the same
  // rules but never count as light labels.
  if(root instanceof ImageView&&root.getTag(R.id.appearance_icon_tint) instanceof Integer){ImageView icon=(ImageView)root;int tint=ink((Integer)root.getTag(R.id.appearance_icon_tint));Integer previous=iconTints.get(icon);if(previous==null||previous!=tint){icon.setColorFilter(tint);iconTints.put(icon,tint);}}
  else if(!media(root)){paint(root.getBackground());if(root instanceof TextView){TextView tv=(TextView)root;TextPaint state=texts.get(tv);if(state==null)texts.put(tv,state=new TextPaint());ColorStateList original=tv.getTextColors();boolean inversePrimary=whiteLabel(tv);boolean baseChanged=state.base==null||state.last!=original;if(baseChanged)state.base=canonical(original);if(baseChanged||state.seen!=revision||state.white!=inversePrimary){ColorStateList next=tint(state.base,inversePrimary);if(!next.equals(original))tv.setTextColor(next);state.last=tv.getTextColors();state.seen=revision;state.white=inversePrimary;}if(tv instanceof EditText){ColorStateList originalHint=tv.getHintTextColors();boolean hintChanged=state.hint==null||state.lastHint!=originalHint;if(hintChanged)state.hint=canonical(originalHint);if(hintChanged||state.hintSeen!=revision){ColorStateList nextHint=tint(state.hint,false);if(!nextHint.equals(originalHint))tv.setHintTextColor(nextHint);state.lastHint=tv.getHintTextColors();state.hintSeen=revision;}}}}
  // Children are visited even under media views, so overlays inside a video container are still
  // painted.
  if(root instanceof ViewGroup){ViewGroup group=(ViewGroup)root;for(int i=0;i<group.getChildCount();i++)apply(group.getChildAt(i));}
 }
 /**
  * Checked and selected are queried together with enabled so a leading disabled entry cannot
  * match; the last index reads the default colour.
  */
 private static int stateColor(ColorStateList value,int index){return index==STATES.length-1?value.getDefaultColor():value.getColorForState(index>0?new int[]{android.R.attr.state_enabled,STATES[index][0]}:STATES[index],value.getDefaultColor());}
 /**
  * Returns the input object itself when no colour maps back, which keeps identity checks in apply
  * stable.
  */
 private static ColorStateList canonical(ColorStateList value){int[] colors=new int[STATES.length];boolean changed=false;for(int i=0;i<colors.length;i++){int source=stateColor(value,i);colors[i]=canonicalInk(source);changed|=(source!=colors[i]);}return changed?new ColorStateList(STATES,colors):value;}
 /**
  * In light mode, pure white text that is not a light label gets a fixed dark ink, and every other
  * colour goes through ink. The result keeps only the four STATES, so other states in the input
  * collapse into them.
  */
 private static ColorStateList tint(ColorStateList value,boolean inversePrimary){int[] colors=new int[STATES.length];boolean changed=false;for(int i=0;i<colors.length;i++){int source=stateColor(value,i);colors[i]=light?(source==-1&&!inversePrimary?-14671580:PageColorPolicy.ink(source)):source;changed|=(source!=colors[i]);}return changed?new ColorStateList(STATES,colors):value;}
 /**
  * A stroke is reset only when its mapped colour changes; Stroke.last starts at MIN_VALUE to force
  * the first set. For a fill, a current colour that differs from last means it was replaced, so
  * base is re-derived through canonicalSurface before surface maps it for the current mode.
  * Ripples get a fixed colour per mode and have their first layer painted. State lists on API 29
  * and above paint every state, older ones only the current state. RippleDrawable is tested before
  * LayerDrawable because it is a subclass.
  */
 private static void paint(Drawable drawable){if(drawable==null)return;if(drawable instanceof GradientDrawable){Stroke s=strokes.get(drawable);if(s!=null){int next=surface(s.color);if(s.last!=next){((GradientDrawable)drawable).setStroke(s.width,next);s.last=next;}}}Integer source=color(drawable);if(drawable instanceof ColorDrawable||(drawable instanceof GradientDrawable&&source!=null)){Paint stored=paints.get(drawable);if(stored==null){stored=new Paint(canonicalSurface(source),source);paints.put(drawable,stored);}if(source!=stored.last)stored.base=canonicalSurface(source);int next=surface(stored.base);if(next!=source){if(drawable instanceof ColorDrawable)((ColorDrawable)drawable).setColor(next);else((GradientDrawable)drawable).setColor(next);}stored.last=next;}else if(drawable instanceof RippleDrawable){RippleDrawable r=(RippleDrawable)drawable;r.setColor(ColorStateList.valueOf(light?0x14000000:0x28FFFFFF));if(r.getNumberOfLayers()>0)paint(r.getDrawable(0));}else if(drawable instanceof StateListDrawable){StateListDrawable s=(StateListDrawable)drawable;if(Build.VERSION.SDK_INT>=29){for(int i=0;i<s.getStateCount();i++)paint(s.getStateDrawable(i));}else paint(s.getCurrent());}else if(drawable instanceof LayerDrawable)for(int i=0;i<((LayerDrawable)drawable).getNumberOfLayers();i++)paint(((LayerDrawable)drawable).getDrawable(i));}
 /**
  * Paint.base is the canonical dark fill and last is the colour applied; a TextPaint seen of -1
  * forces the first tint.
  */
 private static final class Paint{int base,last;Paint(int b,int l){base=b;last=l;}} private static final class Stroke{int width,color,last=Integer.MIN_VALUE;Stroke(int w,int c){width=w;color=c;}} private static final class TextPaint{ColorStateList base,last,hint,lastHint;long seen=-1,hintSeen=-1;boolean white;}
 /**
  * Holding the activity through a WeakReference keeps this value, which lives in a weak-keyed map,
  * from pinning its own key. Each pre-draw re-reads the preference; a flip bumps revision and
  * reselects the theme. Scroll repaints are throttled to one per 180 ms and skipped in dark mode
  * once the current revision is painted. close detaches only while the observer is alive.
  */
 private static final class Watch implements ViewTreeObserver.OnPreDrawListener,ViewTreeObserver.OnGlobalLayoutListener,ViewTreeObserver.OnGlobalFocusChangeListener,ViewTreeObserver.OnScrollChangedListener{final WeakReference<Activity> activity;View decor;boolean dirty=true,barsDirty=true;long seen=-1,lastScrollApply;Watch(Activity a){activity=new WeakReference<>(a);}void attach(){Activity a=activity.get();if(a==null)return;decor=a.getWindow().getDecorView();ViewTreeObserver o=decor.getViewTreeObserver();o.addOnPreDrawListener(this);o.addOnGlobalLayoutListener(this);o.addOnGlobalFocusChangeListener(this);o.addOnScrollChangedListener(this);}@Override public void onGlobalFocusChanged(View old,View now){dirty=true;}@Override public void onGlobalLayout(){dirty=true;}@Override public void onScrollChanged(){if(!light&&seen==revision)return;long now=SystemClock.uptimeMillis();if(now-lastScrollApply>=180L){lastScrollApply=now;dirty=true;}}@Override public boolean onPreDraw(){Activity a=activity.get();if(a==null)return true;boolean next=ThemePreferences.light(a);if(next!=light){light=next;revision++;select(a,next);barsDirty=true;}if(dirty||seen!=revision){boolean changed=seen!=revision;dirty=false;seen=revision;apply(decor);if(changed||barsDirty){barsDirty=false;AppTheme.systemBars(a.getWindow());}}return true;}void close(){if(decor==null)return;ViewTreeObserver o=decor.getViewTreeObserver();if(o.isAlive()){o.removeOnPreDrawListener(this);o.removeOnGlobalLayoutListener(this);o.removeOnGlobalFocusChangeListener(this);o.removeOnScrollChangedListener(this);}decor=null;}}
}
