/*
 * Builds styled Android views in code for one dark palette: layouts, text, buttons, fields, list
 * rows, fact rows, a status line and a scroll wrapper. Each instance wraps a Context and reuses an
 * icon font and a JSON map of icon names to glyphs, loaded once from assets for all instances
 * under a lock on the class. Clickable results get enlarged touch areas through TouchTargets, and
 * colours pass through PageTheme and AppTheme. add sets sizes and spacing from the child's type
 * and from the last child already in the parent, so children should be added through it in display
 * order.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Ui {
  /**
   * Process-wide caches filled by the first constructor; both are read and written only while
   * holding the Ui.class lock.
   */
  private static Typeface sharedIcons;
  private static JSONObject sharedCodes;

  public static final int BG=0xff111111;
  public static final int SURFACE=0xff181818;
  public static final int SOFT=0xff242424;
  public static final int LINE=0xff222222;
  public static final int ACCENT=0xffff6a00;
  public static final int ACCENT_SOFT=0xff3a271c;
  public static final int MUTED=0xff909090;
  public static final int INK=0xffd6d6d6;
  private final Context context;
  private final Typeface icons;
  private JSONObject codes;

  public Ui(Context context) {
    this.context=context;
    // The lock makes concurrent first constructions load each asset only once.
    synchronized (Ui.class) {
      if (sharedIcons == null) {
        sharedIcons=Typeface.createFromAsset(context.getAssets(), "uniicons.ttf");
      }
      if (sharedCodes == null) {
        // Any read or parse failure becomes an unchecked exception, so no Ui is built without the
        // map; sharedCodes stays null and the next construction retries.
        try (InputStream stream=context.getAssets().open("icon-map.json")) {
          sharedCodes=new JSONObject(new String(read(stream), StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw new IllegalStateException("Original icon map unavailable", e);
        }
      }
      icons=sharedIcons;
      codes=sharedCodes;
    }
  }

  /**
   * Reads to end of stream in 4096-byte chunks; the caller owns the stream and closes it.
   */
  static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output=new ByteArrayOutputStream();
    byte[] buffer=new byte[4096];
    for (int count; (count=input.read(buffer)) != -1;) output.write(buffer, 0, count);
    return output.toByteArray();
  }

  /**
   * Converts dp to pixels with rounding: at density 2.75, d(14) is round(38.5), which gives 39.
   */
  public int d(float value){return Math.round(value*context.getResources().getDisplayMetrics().density);}
  public LinearLayout col(){LinearLayout l=new LinearLayout(context);l.setOrientation(LinearLayout.VERTICAL);return l;}
  public LinearLayout row(){LinearLayout l=new LinearLayout(context);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}

  public TextView text(String s,int sp,int color,boolean strong){
    // Any click listener set later, by any caller, also installs the enlarged touch area; passing
    // null leaves an earlier installation in place.
    TextView v=new AppCompatTextView(context) {
      @Override
      public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        if (listener != null) TouchTargets.install(this);
      }
    };
    v.setText(s);v.setTextSize(sp);PageTheme.text(v,color);v.setIncludeFontPadding(false);
    v.setFontFeatureSettings("kern");v.setLineSpacing(d(3),1);
    v.setTypeface(Typeface.create(strong?"sans-serif-medium":"sans-serif",Typeface.NORMAL));
    return v;
  }

  public GradientDrawable bg(int color,int radius,boolean stroke){
    GradientDrawable d=new GradientDrawable();
    PageTheme.background(d,color);
    d.setCornerRadius(d(radius));
    if(stroke)PageTheme.border(d,d(1),LINE);
    return d;
  }

  public LinearLayout card(){
    LinearLayout c=col();
    c.setPadding(d(14),d(10),d(14),d(10));
    c.setBackground(bg(SURFACE,12,false));
    return c;
  }

  /**
   * The SURFACE shape is the ripple mask, so the ripple keeps the corner radius even when the
   * content colour is transparent.
   */
  public void touch(View v,int color,int radius){
    v.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x28ffffff),
            bg(color,radius,false),bg(SURFACE,radius,false)));
    v.setFocusable(true);
    TouchTargets.install(v);
  }

  public void add(LinearLayout parent,View child,int height){
    // Only plain buttons, not checkboxes or switches, in a vertical parent count as actions.
    boolean action=child instanceof Button&&!(child instanceof CompoundButton)
      &&parent.getOrientation()==LinearLayout.VERTICAL;
    // Non-positive heights pass through unchanged as match, wrap or zero; a positive action height
    // is raised to at least 48dp, so a requested 40 becomes d(48).
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,height<=0?height:
            (action?d(Math.max(48,height)):d(height)));
    if (parent.getOrientation()==LinearLayout.VERTICAL) {
      boolean field=child instanceof EditText;
      if (field) styleNativeField((EditText)child);
      // For actions and single-line fields the height becomes a minimum and the layout height
      // switches to wrap_content, so larger text grows the view instead of being clipped.
      if(height>0&&(action||field&&((EditText)child).getMaxLines()==1)){
        child.setMinimumHeight(d(action?Math.max(48,height):height));
        params.height=-2;
      }
      // Spacing depends on the previous sibling: 8dp between stacked buttons, 16dp from a field or
      // spinner to a button, and 12dp between fields.
      int count=parent.getChildCount();
      if(count>0){
        View previous=parent.getChildAt(count-1);
        if(action&&previous instanceof Button&&!(previous instanceof CompoundButton))
          params.topMargin=d(8);
        else if(action&&(previous instanceof EditText||previous instanceof Spinner))
          params.topMargin=d(16);
        else if(field&&(previous instanceof EditText||previous instanceof Spinner))
          params.topMargin=d(12);
      }
    }
    parent.addView(child,params);
  }

  public void styleField(EditText value){styleNativeField(value);}

  /**
   * Static, so it also works on EditTexts not made here; the filter is installed on every call,
   * since it deduplicates itself, while the styling runs once per view, marked by a view tag.
   */
  public static void styleNativeField(EditText value){
    TwoDecimalInputFilter.install(value);
    if (Boolean.TRUE.equals(value.getTag(R.id.native_form_field_styled))) return;
    float density=value.getResources().getDisplayMetrics().density;
    value.setTextSize(16);
    value.setTextColor(AppTheme.textTint(INK));
    value.setHintTextColor(MUTED);
    value.setHighlightColor(0x66ff6a00);
    value.setPadding(Math.round(14*density),Math.round(12*density),Math.round(14*density),Math.round(12*density));
    value.setMinHeight(Math.round(52*density));
    // Clearing the tint list stops the platform tint from recolouring the custom background.
    value.setBackgroundTintList(null);
    StateListDrawable state=new StateListDrawable();
    // The focused drawable is added first because a StateListDrawable uses the first matching
    // entry, and the empty state set matches everything.
    for(boolean focused : new boolean[]{true,false}){
      GradientDrawable drawable=new GradientDrawable();
      PageTheme.background(drawable,SOFT);
      drawable.setCornerRadius(10*density);
      // The border is at least 1px even when the density is below 1.
      PageTheme.border(drawable,Math.max(1,Math.round(density)),focused?ACCENT:LINE);
      state.addState(focused?new int[]{android.R.attr.state_focused}:new int[0],drawable);
    }
    value.setBackground(state);
    value.setTag(R.id.native_form_field_styled,Boolean.TRUE);
  }
  public void gap(LinearLayout parent,int height){add(parent,new View(context),height);}

  public Button button(String s,boolean primary,Runnable action){
    Button b=new Button(context);b.setText(s);b.setAllCaps(false);b.setTextSize(15);
    b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
    b.setTextColor(AppTheme.actionText(primary));
    b.setMinHeight(d(48));b.setPadding(d(14),0,d(14),0);
    b.setBackgroundTintList(null);
    b.setBackground(actionBackground(primary,10));
    b.setStateListAnimator(null);b.setElevation(0);
    b.setOnClickListener(v->action.run());return b;
  }
  public Drawable actionBackground(boolean primary,int radius){
    StateListDrawable state=new StateListDrawable();
    // The disabled entry precedes the catch-all, so a disabled primary button looks like a
    // secondary one.
    state.addState(new int[]{-android.R.attr.state_enabled},bg(SOFT,radius,false));
    state.addState(new int[0],bg(primary?0xffc94d00:SOFT,radius,false));
    return new RippleDrawable(
            ColorStateList.valueOf(primary?0x24000000:0x28ffffff),
            state,bg(SURFACE,radius,false));
  }
  /**
   * Built through text(), so setting the click listener also enlarges the touch area.
   */
  public TextView link(String s,Runnable action){TextView v=text(s,13,MUTED,false);v.setGravity(Gravity.CENTER);v.setMinHeight(d(48));v.setOnClickListener(x->action.run());return v;}
  public LinearLayout pageHeader(String title,Runnable back){LinearLayout r=row();
    TextView bk=icon("left",23,INK);bk.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    bk.setContentDescription("返回");touch(bk,Color.TRANSPARENT,12);bk.setOnClickListener(v->back.run());r.addView(bk,new LinearLayout.LayoutParams(d(48),d(48)));
    TextView label=text(title,17,INK,true);r.addView(label,new LinearLayout.LayoutParams(0,d(48),1));
    label.setGravity(Gravity.CENTER);label.setSingleLine(true);label.setEllipsize(TextUtils.TruncateAt.END);
    // Right padding equal to the 48dp back button keeps the title centred on the whole row.
    label.setPadding(0,0,d(48),0);return r;}
  public TextView icon(String name,int size,int color){
    // renderKey receives whether the name has a non-empty glyph in the map; when its result
    // differs from the name, only a warning is logged.
    String resolved=NativeIconCatalog.renderKey(name,name!=null&&!codes.optString(name,"").isEmpty());
    if(!resolved.equals(name)) Log.w("NativeIcons","Unsupported UI icon; using a safe icon");
    TextView v=text("",size,color,false);
    // A null key or a key missing from the map gives an empty glyph and falls through to the
    // vector drawable.
    String glyph=resolved==null?"":codes.optString(resolved,"");
    if(!glyph.isEmpty()){
      v.setText(new String(Character.toChars(NativeIconCatalog.fontCodePoint(resolved,glyph))));
      v.setTypeface(icons);
    } else {
      // A key with no glyph must map to a drawable resource that inflates; otherwise construction
      // fails.
      Drawable vector=context.getDrawable(HomeVectorIcons.resource(context,resolved));
      if(vector==null) throw new IllegalStateException("Registered native vector could not inflate: "+resolved);
      // mutate keeps the tint from reaching other drawables that share the same resource state.
      vector=vector.mutate();
      vector.setTint(AppTheme.textColor(color));
      // Replaces the TextView with a vector icon view sized d(size); the gravity and accessibility
      // settings below apply to that new view.
      v=new CenteredVectorIconView(context,vector,d(size));
      PageTheme.text(v,color);
    }
    v.setGravity(Gravity.CENTER);
    // Icons are hidden from accessibility by default; pageHeader turns this back on for its back
    // button.
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;}

  public EditText field(String hint,boolean password,boolean multiline){
    EditText e=new EditText(context);e.setTextSize(15);e.setTextColor(AppTheme.textTint(INK));e.setHintTextColor(MUTED);
    e.setHighlightColor(0x66ff6a00);
    e.setHint(hint);e.setContentDescription(hint);e.setPadding(d(16),d(12),d(16),d(12));
    StateListDrawable state=new StateListDrawable();
    GradientDrawable focused=bg(SOFT,6,true);PageTheme.border(focused,d(1),ACCENT);
    state.addState(new int[]{android.R.attr.state_focused},focused);
    state.addState(new int[0],bg(SOFT,6,true));
    e.setBackground(state);
    e.setSingleLine(!multiline);
    // This input type has no number class, so TwoDecimalInputFilter leaves these fields alone even
    // when they are later styled through add.
    e.setInputType(InputType.TYPE_CLASS_TEXT|(multiline?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)|(password?InputType.TYPE_TEXT_VARIATION_PASSWORD:0));
    if(multiline){e.setGravity(Gravity.TOP);e.setMinLines(4);}
    if(password)e.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Text is not restored from saved instance state, so a password is not kept across recreation.
    e.setSaveEnabled(false);
    // The autofill exclusion is applied only on API 26 and above, where the method exists.
    if(password&&Build.VERSION.SDK_INT>=26)e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    return e;}
  public LinearLayout item(String title,String subtitle,String iconName,Runnable open){
    LinearLayout r=row();r.setPadding(d(2),d(8),d(2),d(8));r.setMinimumHeight(d(56));
    if(iconName!=null)r.addView(icon(iconName,21,INK),new LinearLayout.LayoutParams(d(32),d(44)));
    LinearLayout c=col();
    add(c,text(title,17,INK,false),-2);
    if(subtitle!=null&&!subtitle.isEmpty()){gap(c,3);add(c,text(subtitle,13,MUTED,false),-2);}
    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.leftMargin=d(8);r.addView(c,p);
    // The chevron, click handling and combined description are added only when open is given.
    if(open!=null){touch(r,Color.TRANSPARENT,0);
      r.addView(icon("right",14,0xff9299a3),new LinearLayout.LayoutParams(d(28),d(44)));r.setOnClickListener(v->open.run());
      r.setFocusable(true);r.setContentDescription(title+(subtitle==null?"":"，"+subtitle));}
    return r;}
  public LinearLayout factRow(String key,String value){
    // A null value shows a fixed placeholder; otherwise DisplayNumbers.fact formats the value
    // using its key.
    TextView label=text(key,13,MUTED,false);TextView val=text(value==null?"待核对":DisplayNumbers.fact(key,value),15,INK,false);
    val.setTextIsSelectable(true);
    LinearLayout r=new LinearLayout(context){
      private int lastMode=-1;
      @Override protected void onMeasure(int width,int height){
        // The row stacks when the value has a line break or either text exceeds its 1:1.65 share
        // of the width minus the 12dp gap: with 300px available at density 3, the label may use
        // about 99.6px and the value about 164.4px.
        int available=Math.max(0,MeasureSpec.getSize(width)-getPaddingLeft()-getPaddingRight());
        boolean stack=val.getText().toString().contains("\n")
                || val.getPaint().measureText(val.getText().toString()) > (available-d(12))*1.65f/2.65f
                || label.getPaint().measureText(label.getText().toString()) > (available-d(12))/2.65f;
        int mode=stack?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL;
        // Layout params are rebuilt only when the mode flips, because setting them requests
        // another layout.
        if(lastMode!=mode){
          lastMode=mode;setOrientation(mode);setGravity(Gravity.TOP);
          LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(mode==LinearLayout.VERTICAL?-1:0,-2,
                  mode==LinearLayout.VERTICAL?0:1);
          LinearLayout.LayoutParams v=new LinearLayout.LayoutParams(mode==LinearLayout.VERTICAL?-1:0,-2,
                  mode==LinearLayout.VERTICAL?0:1.65f);
          if(mode==LinearLayout.VERTICAL)v.topMargin=d(6);else v.leftMargin=d(12);
          label.setLayoutParams(l);val.setLayoutParams(v);
          val.setGravity(mode==LinearLayout.VERTICAL?Gravity.START:Gravity.END);
        }
        // The parent then measures with the orientation already switched in this same pass.
        super.onMeasure(width,height);
      }
    };
    r.setPadding(0,d(12),0,d(12));r.setMinimumHeight(d(44));
    r.addView(label);r.addView(val);return r;}
  public void line(LinearLayout parent){View v=new View(context);v.setBackgroundColor(LINE);add(parent,v,1);}
  public TextView readState(String value,int sp,int color,boolean strong){
    return ReadProgress.bind(text(value,sp,color,strong));
  }
  public TextView status(LinearLayout parent,String value){
    TextView v=readState(value,13,MUTED,false);v.setPadding(0,d(14),0,d(14));add(parent,v,-2);
    v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    v.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      @Override public void onTextChanged(CharSequence s,int a,int b,int c){
        String display=DisplayNumbers.text(s.toString());
        // When DisplayNumbers.text changes the text, setText re-enters this watcher, and the
        // nested call sets visibility.
        if(!display.contentEquals(s)){v.setText(display);return;}
        v.setVisibility(s.length()==0?View.GONE:View.VISIBLE);
      }
      @Override public void afterTextChanged(Editable s){}
    });
    // The watcher only sees later changes, so the initial text sets visibility here, and an empty
    // status starts hidden.
    v.setVisibility(v.length()==0?View.GONE:View.VISIBLE);
    return v;
  }
  public ScrollView scroll(LinearLayout content){ScrollView s=new ScrollView(context);s.setBackgroundColor(BG);
    // Content keeps its own background if it has one.
    if(content.getBackground()==null)content.setBackgroundColor(BG);
    // fillViewport stretches short content to the full height of the ScrollView.
    s.setFillViewport(true);s.setClipToPadding(false);s.setVerticalScrollBarEnabled(false);
    s.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);s.setSmoothScrollingEnabled(true);
    s.addView(content,new FrameLayout.LayoutParams(-1,-2));return s;}
}
