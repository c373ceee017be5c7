/*
 * Builds four message-area pages, picked by a route string: a contact directory, a UID lookup, a
 * paged list of friend notices and a list of service advisors. A shared abstract Fragment builds
 * the header, a status line and a row container, then calls the subclass's load(), which posts a
 * request and renders the answer into those rows. Every async answer carries a request number and
 * is accepted only if that number still equals the page's generation counter and the session
 * captured at view creation is still current. Pausing, destroying the view or a session change all
 * raise the generation, so answers still in flight are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.Transliterator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.ProfileSharePolicy;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Contact-directory pages that join dashboard APIs with IM/profile routes. */
public final class MessagePeoplePages {
    private MessagePeoplePages() {}

    /**
     * Returns null for an unknown route. Otherwise the new page gets its own copy of the
     * arguments, or an empty Bundle when none are given.
     */
    public static Fragment create(String route, Bundle args) {
        Fragment page = null;
        if ("message-contacts".equals(route)) page = new Contacts();
        else if ("message-user-search".equals(route)) page = new Search();
        else if ("message-new-friends".equals(route)) page = new Requests();
        else if ("message-advisors".equals(route)) page = new Advisors();
        // Copying the Bundle means later changes to the caller's Bundle do not reach the page.
        if (page != null) page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }

    /**
     * Also listens to the SessionManager, so a session change while the page is open invalidates
     * it at once.
     */
    private abstract static class Page extends Fragment implements SessionManager.Listener {
        MainActivity host() { return (MainActivity) getActivity(); }
        /**
         * Gate for every callback and click. For example, load takes request 5; if onPause then
         * raises generation to 6, the answer tagged 5 fails this check and is ignored. After
         * onDestroyView, sessions is null, so every check fails.
         */
        boolean valid(int request) {
            return isAdded() && active && request == generation && sessions != null
                    && sessions.current(owner);
        }
        Ui ui;
        LinearLayout body;
        TextView state;
        LinearLayout rows;
        Button retry;
        /**
         * Token that only ever grows; any increment invalidates all requests and click guards
         * issued before it.
         */
        int generation;
        SessionManager sessions;
        SessionManager.Capture owner;
        boolean active;
        boolean resumeRefresh;
        /**
         * The "uid:session-generation" string of the account whose data the fields hold; an empty
         * string means no data is tied to an account.
         */
        String dataScope = "";
        abstract String title();
        abstract void load();
        /** Clears every account-derived field while the Fragment remains alive for the
         *  next login. */
        void clearAccountState() {}

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle s) {
            ui = new Ui(getActivity());
            body = ui.col();
            body.setPadding(ui.d(16),ui.d(8),ui.d(16),ui.d(20));
            body.setBackgroundColor(0xFF111111);
            // The session manager and the captured owner are taken fresh each time the view is
            // created. The owner may be null, which gives an empty scope.
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            String scope = owner == null ? "" : owner.stamp.uid+":"+owner.stamp.generation;
            // The same Fragment may be shown again for another account or session generation,
            // so account-derived state is cleared whenever that scope changes.
            if (!dataScope.equals(scope)) { clearAccountState(); dataScope = scope; }
            // Registered before load() runs so a session change during the first request is
            // already seen; onDestroyView removes it again.
            sessions.addListener(this); active = true;
            LinearLayout header = ui.row();
            TextView back = ui.icon("left",23,0xFFD6D6D6); back.setGravity(Gravity.CENTER);
            back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            back.setFocusable(true); back.setContentDescription("返回");
            NativeMessageUi.interactive(ui, back, 0, 0, "返回");
            // The isAdded check stops a late tap from using a FragmentManager the page no longer
            // has.
            back.setOnClickListener(v -> { if (!isAdded()) return;
                NativeMessageUi.dismissKeyboard(host());
                getFragmentManager().popBackStack(); });
            header.addView(back,new LinearLayout.LayoutParams(ui.d(44),ui.d(48)));
            TextView t = ui.text(title(),17,0xFFD6D6D6,true); t.setGravity(Gravity.CENTER);
            header.addView(t,new LinearLayout.LayoutParams(0,ui.d(48),1));
            // Pages with a header action get a 44x48 control; the others keep an empty
            // box of the same size so the title stays centered.
            View headerAction;
            LinearLayout.LayoutParams actionLp;
            if (this instanceof Requests) {
                TextView add = ui.text("添加",14,0xFFD6D6D6,false);
                add.setGravity(Gravity.CENTER);
                NativeMessageUi.interactive(ui, add, 0, 0, "添加好友");
                // Header actions also go through valid(), so after a session change or a pause
                // they do nothing.
                add.setOnClickListener(v -> { if (valid(generation))
                    NativeMessageUi.open(host(),"message-user-search",null); });
                headerAction = add; actionLp = new LinearLayout.LayoutParams(
                        ui.d(44),ui.d(48));
            } else if (this instanceof Advisors) {
                TextView complain = ui.text("投诉",14,0xFFFF6A00,true);
                complain.setGravity(Gravity.CENTER);
                NativeMessageUi.interactive(ui, complain, 0, 0, "投诉服务顾问");
                complain.setOnClickListener(v -> { if (valid(generation))
                    host().show(AdvisorComplaintFragment.create(), true); });
                headerAction = complain; actionLp = new LinearLayout.LayoutParams(
                        ui.d(44),ui.d(48));
            } else {
                View placeholder = new View(getActivity());
                headerAction = placeholder;
                actionLp = new LinearLayout.LayoutParams(ui.d(44),ui.d(48));
            }
            header.addView(headerAction, actionLp);
            // The header is 52dp tall, and the status text sits directly under it, above the rows.
            ui.add(body,header,52); state = ui.status(body,"");
            rows = ui.col();
            // Contacts and Advisors scroll their own ListView, so their rows fill the
            // remaining height instead of being wrapped in the shared scrolling page.
            if (this instanceof Contacts || this instanceof Advisors) {
                body.addView(rows,new LinearLayout.LayoutParams(-1,0,1f));
            } else ui.add(body,rows,-2);
            // load() runs before the view is returned, so subclasses may rely on body, state and
            // rows already existing but not on the view being attached.
            load();
            return this instanceof Contacts || this instanceof Advisors
                    ? body : NativeMessageUi.page(ui,body);
        }
        /**
         * Empties the page for a fresh render: drops any retry button and all rows, and shows the
         * given status text.
         */
        void reset(String text) { clearRetry(); rows.removeAllViews(); state.setText(text); }
        /**
         * Replaces any earlier retry button, so at most one exists; it is appended at the end of
         * body, below the rows.
         */
        void retry(Runnable action) {
            if (retry != null) body.removeView(retry); retry = ui.button("重试",false,action);
            ui.add(body,retry,48);
        }
        void clearRetry() { if (retry!=null) body.removeView(retry); retry=null; }
        void line(LinearLayout column) { View line=new View(getActivity()); line.setBackgroundColor(0xFF222222); column.addView(line,new LinearLayout.LayoutParams(-1,1)); }
        LinearLayout card() { LinearLayout c=ui.col(); c.setPadding(ui.d(14),ui.d(4),ui.d(14),ui.d(4));
            c.setBackground(ui.bg(0xFF181818,14,false));return c; }
        /**
         * Acts only when the captured session is no longer current. Setting active to false and
         * raising generation makes every in-flight answer and later valid() call fail.
         */
        @Override public void changed() {
            if (sessions!=null&&!sessions.current(owner)){active=false;generation++;
                // An account switch drops all account-derived state of this page.
                clearAccountState(); dataScope="";
                if(state!=null)state.setText("当前登录已变化，请重新进入。");
                if(rows!=null)rows.removeAllViews();}}
        /**
         * If the captured session is no longer current, active stays false and nothing reloads, so
         * the message from changed() stays on screen.
         */
        @Override public void onResume(){
            super.onResume();
            // Reload only when a refresh was requested on pause or nothing is shown yet.
            if(sessions!=null&&sessions.current(owner)){active=true;
                if(resumeRefresh||rows==null||rows.getChildCount()==0){
                    resumeRefresh=false;
                    load();
                }
            }
        }

        /**
         * Keyboard is dismissed before the base pause so it does not stay open over the next
         * screen.
         */
        @Override public void onPause(){
            NativeMessageUi.dismissKeyboard(host());
            // Contacts and friend notices are read again on the next resume.
            resumeRefresh=this instanceof Contacts || this instanceof Requests;
            active=false;
            generation++; // Invalidate callbacks already in flight while hidden.
            super.onPause();
        }
        /**
         * Drops the listener and the captured session. With sessions null, valid() is false for
         * any callback that still arrives.
         */
        @Override public void onDestroyView(){active=false;generation++;if(sessions!=null)sessions.removeListener(this);sessions=null;owner=null;super.onDestroyView();}
    }

    public static final class Contacts extends Page {
        /**
         * The engine is passed around as Object; the cast to Transliterator happens only inside
         * value.
         */
        private static final class Alphabet {
            /**
             * The ICU rule chain turns Han characters into Latin letters, strips accents to plain
             * ASCII and upper-cases the result, so sorting and initials work on letters A–Z.
             */
            static Object create(){return Transliterator.getInstance(
                    "Han-Latin; Latin-ASCII; Upper");}
            static String value(Object engine,String source){
                return ((Transliterator)engine).transliterate(source);
            }
        }
        // android.icu transliteration is only used from API 29; without it names are
        // indexed unconverted.
        static Object alphabetEngine(){try{return Build.VERSION.SDK_INT>=29?Alphabet.create():null;}catch(RuntimeException ignored){return null;}}
        /**
         * Every accepted contact, in sorted order; filter() derives the shown list from it.
         */
        final ArrayList<JSONObject> all=new ArrayList<>();
        /**
         * What the adapter shows: String section letters mixed with the JSONObject contacts that
         * follow each of them.
         */
        final ArrayList<Object> visible=new ArrayList<>();
        String queryValue="";
        EditText query;
        TextView clear;
        ListView list;
        BaseAdapter adapter;
        LinearLayout rail;
        boolean hasData;
        boolean loading;
        /**
         * Runs on the main thread, so the delayed filter can touch views directly.
         */
        final Handler debounce=new Handler(Looper.getMainLooper());
        final Object letters=alphabetEngine();
        /**
         * Maps contact id to the romanized "note name" text used for sorting, initials and
         * matching; notes maps id to the local note, or an empty string when there is none.
         */
        final Map<String,String> latin=new HashMap<>();
        final Map<String,String> notes=new HashMap<>();
        /**
         * Falls back to the unconverted text when there is no engine or the conversion throws.
         */
        String roman(String value){try{return letters==null?value:Alphabet.value(letters,value);}
            catch(RuntimeException ignored){return value;}}
        /**
         * Also cancels a pending filter and notifies the adapter, so an existing list stops
         * showing the previous account's rows.
         */
        @Override void clearAccountState(){
            all.clear(); visible.clear(); latin.clear(); notes.clear();
            queryValue=""; hasData=false; loading=false; debounce.removeCallbacksAndMessages(null);
            if(adapter!=null)adapter.notifyDataSetChanged();
        }
        @Override String title(){return "通讯录";}
        /**
         * The loading flag stops overlapping requests. A null query means the view was recreated,
         * so the search and list shell is rebuilt and any data already held is shown at once,
         * before the network answers.
         */
        @Override void load(){
            if(loading) return;
            if(query==null){shell();if(hasData)filter(true);}
            if(owner==null){state.setText("请重新登录");return;}
            // The request number is taken after the owner check, so a missing login does not raise
            // the generation.
            loading=true;final int request=++generation;clearRetry();
            state.setText(hasData?"正在刷新联系人…":"正在读取联系人…");
            // The dashboard client is given the storage context before the post; the answer may
            // come from its cache or offline copy, as r.fromCache and r.offline show below.
            host().runtime().dashboard.attachStorage(host().runtime().storageContext());
            host().runtime().dashboard.post("api_new_im.php","list_contacts",
                    Collections.emptyMap(),true,r->{if(!valid(request))return;
                loading=false;
                if(r.status==LegacyApiClient.Status.SUCCESS&&r.data!=null){
                    try { JSONArray raw=r.data.getJSONArray("friends");
                        ArrayList<JSONObject> next=new ArrayList<>();Set<Long> seen=new HashSet<>();
                        for(int i=0;i<raw.length();i++){JSONObject f=raw.optJSONObject(i);
                            // Keeps only entries with a positive id, type "private" and an id not
                            // seen earlier in this answer. For example, a second entry with id 7
                            // is dropped.
                            if(f!=null&&f.optLong("id")>0&&"private".equals(f.optString("type"))&&seen.add(f.optLong("id")))next.add(f);}
                        // Both maps are rebuilt for every answer. Notes come from the preferences
                        // of the captured owner's uid, so one account never sees another's notes.
                        latin.clear();notes.clear();ConversationPreferences pref=new ConversationPreferences(
                                host().runtime().storageContext(),owner.stamp.uid);
                        for(JSONObject x:next){String id=x.optString("id");String name=x.optString("name","");
                            // The locally stored note is indexed together with the name, so
                            // search and sorting see both.
                            String note="";try{note=pref.note(x.optLong("id"));}catch(Exception ignored){}notes.put(id,note);
                            // Example: note "Ann" and name "Li" are indexed as roman("Ann Li");
                            // with no note, only the name is romanized.
                            latin.put(id,roman(note.isEmpty()?name:note+" "+name));}
                        // Sorts by section first, then by the normalized romanized text, so
                        // contacts within one letter are ordered by note and name.
                        next.sort((a,b)->{int s=ContactSearchIndex.compareSection(letter(a),letter(b));
                            return s==0?ContactSearchIndex.normalize(latin.get(a.optString("id")))
                                    .compareTo(ContactSearchIndex.normalize(latin.get(b.optString("id")))):s;});
                        // filter(true) keeps the first visible contact in place, so a background
                        // refresh does not jump the list.
                        all.clear();all.addAll(next);hasData=true;filter(true);
                        // Offline data is shown but offers a retry. A cached answer only changes
                        // the status text, because the retry button was already cleared when the
                        // request started.
                        if(r.offline){state.setText("离线 · 显示本机保存的联系人");retry(Contacts.this::load);}
                        else if(r.fromCache){state.setText("已显示本机联系人，正在同步…");}
                        else clearRetry();
                    } catch(Exception e){state.setText(hasData?"联系人刷新失败，已保留列表":"联系人记录暂不能完整读取");retry(Contacts.this::load);}
                } else{state.setText(hasData?"暂时离线，保留已显示的联系人":r.message);retry(Contacts.this::load);}
            });
        }
        /**
         * Uses the cached romanized text when present, otherwise romanizes the plain name on the
         * spot.
         */
        String letter(JSONObject x){String id=x.optString("id");
            String converted=latin.get(id);return ContactSearchIndex.initial(converted==null?roman(x.optString("name","")):converted);}

        /**
         * Builds the search row, the three shortcut entries and a list with a letter rail beside
         * it, all inside rows. This runs only when query is null, so once per view.
         */
        void shell(){
            rows.removeAllViews();
            // Restoring queryValue keeps the search text across view recreation; setting it also
            // fires the watcher that is added later only after this call.
            query=ui.field("搜索联系人",false,false);query.setSingleLine(true);query.setText(queryValue);
            LinearLayout line=ui.row();line.addView(query,new LinearLayout.LayoutParams(0,ui.d(48),1));
            clear=ui.text("清除",14,0xFF909090,false);clear.setGravity(Gravity.CENTER);
            clear.setContentDescription("清除联系人搜索");clear.setOnClickListener(v->query.setText(""));
            line.addView(clear,new LinearLayout.LayoutParams(ui.d(48),ui.d(48)));
            ui.add(rows,line,48);ui.gap(rows,12);
            LinearLayout shortcuts=NativeMessageUi.group(ui);
            NativeMessageUi.entry(ui,shortcuts,"新的好友","personadd",()->NativeMessageUi.open(host(),"message-new-friends",null));
            NativeMessageUi.rule(ui,shortcuts,38);
            NativeMessageUi.entry(ui,shortcuts,"联系人分组","group",()->NativeMessageUi.open(host(),"contact-groups",null));
            NativeMessageUi.rule(ui,shortcuts,38);
            NativeMessageUi.entry(ui,shortcuts,"我的群聊","group",()->NativeMessageUi.open(host(),"own-groups",null));
            ui.add(rows,shortcuts,-2);ui.gap(rows,8);
            list=new ListView(getActivity());list.setDivider(null);list.setVerticalScrollBarEnabled(false);list.setBackgroundColor(0xFF111111);
            // Two view types: section letters (type 0) and contacts (type 1). Only contacts are
            // enabled, so letter rows cannot be tapped.
            adapter=new BaseAdapter(){
                @Override public int getCount(){return visible.size();}@Override public Object getItem(int p){return visible.get(p);}
                // Section rows get negative ids, -p-1, so they never clash with the positive
                // contact ids; position 0 gives -1.
                @Override public long getItemId(int p){return visible.get(p) instanceof JSONObject?((JSONObject) visible.get(p)).optLong("id"):-p-1;}
                @Override public int getViewTypeCount(){return 2;}@Override public int getItemViewType(int p){return visible.get(p) instanceof String?0:1;}
                @Override public boolean isEnabled(int p){return visible.get(p) instanceof JSONObject;}
                @Override public View getView(int p,View old,ViewGroup parent){
                    Object item=visible.get(p);
                    if (item instanceof String) {
                        TextView h=old instanceof TextView?(TextView)old:ui.text("",13,0xFF909090,false);
                        h.setText(item.toString());h.setPadding(ui.d(6),ui.d(8),0,ui.d(4));h.setMinHeight(ui.d(32));return h;
                    }
                    LinearLayout row; PublicAvatarView a; TextView n;
                    // Reuse depends on the child order built below: the avatar at index 0 and the
                    // name at index 1.
                    if (old instanceof LinearLayout) { row=(LinearLayout) old; a=(PublicAvatarView) row.getChildAt(0); n=(TextView) row.getChildAt(1); }
                    else {
                        row=ui.row();row.setPadding(ui.d(14),ui.d(10),ui.d(12),ui.d(10));
                        a=new PublicAvatarView(getActivity(),ui,10);
                        row.addView(a,new LinearLayout.LayoutParams(ui.d(44),ui.d(44)));
                        n=ui.text("",16,0xFFD6D6D6,false);n.setSingleLine(true);n.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams wrap=new LinearLayout.LayoutParams(0,ui.d(50),1);
                        wrap.leftMargin=ui.d(12);n.setGravity(Gravity.CENTER_VERTICAL);
                        row.addView(n,wrap); row.addView(ui.icon("right",16,0xFF909090),new LinearLayout.LayoutParams(ui.d(20),ui.d(44)));
                    }
                    // Shows the note when it is non-empty, otherwise the name, otherwise "UID "
                    // with the id.
                    JSONObject x = (JSONObject) item; String note=notes.get(x.optString("id"));n.setText(note==null||note.isEmpty()?x.optString("name","UID "+x.optLong("id")):note);
                    // The row is tagged with its contact id, so an avatar load that finishes after
                    // the row was recycled for another contact can see the mismatch and stop.
                    String expected=Long.toString(x.optLong("id"));row.setTag(expected);
                    LinearLayout bound=row;
                    a.loadIdentity(host().runtime().api.socketClient(),x.optString("id"),
                            x.optString("avatar"),()->valid(generation)&&expected.equals(bound.getTag()));
                    // Contacts between two letter rows form one card. The first contact gets
                    // rounded top corners and the last gets rounded bottom corners. The radii
                    // array holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
                    // so a section with a single contact is rounded on all four corners.
                    boolean first=p==0||visible.get(p-1) instanceof String, last=p==visible.size()-1||visible.get(p+1) instanceof String;
                    GradientDrawable g=ui.bg(0xFF181818,0,false); float r=ui.d(14);
                    g.setCornerRadii(new float[]{first?r:0,first?r:0,first?r:0,first?r:0,last?r:0,last?r:0,last?r:0,last?r:0});
                    row.setBackground(g);return row;
                }
            };
            list.setAdapter(adapter);
            // Letter rows are skipped, and taps after a pause or a session change are ignored.
            list.setOnItemClickListener((parent,v,position,id)->{if(valid(generation)&&visible.get(position) instanceof JSONObject)host().show(
                    ImPublicProfileFragment.create(((JSONObject) visible.get(position)).optLong("id")),true);});
            LinearLayout content=ui.row();content.setGravity(Gravity.TOP);
            content.addView(list,new LinearLayout.LayoutParams(0,-1,1));
            // The letter rail scrolls on its own, so many sections still fit beside the list.
            rail=ui.col();ScrollView railTrack=new ScrollView(getActivity());railTrack.setVerticalScrollBarEnabled(false);railTrack.addView(rail);
            content.addView(railTrack,new LinearLayout.LayoutParams(ui.d(44),-1));
            rows.addView(content,new LinearLayout.LayoutParams(-1,0,1));
            query.addTextChangedListener(new TextWatcher(){
                @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
                // queryValue is updated on every keystroke, but filtering waits until 180ms pass
                // with no typing, because each change cancels the pending run.
                @Override public void onTextChanged(CharSequence s,int a,int b,int c){queryValue=s.toString();clear.setVisibility(queryValue.isEmpty()?View.INVISIBLE:View.VISIBLE);
                    // A filter still pending when the page pauses is not applied.
                    debounce.removeCallbacksAndMessages(null);debounce.postDelayed(()->{if(active)filter(false);},180);}
                @Override public void afterTextChanged(Editable s){}
            });
        }
        /**
         * Rebuilds visible from all. A letter row is added whenever the bucket changes, and
         * sections records each letter's position in visible for the rail.
         */
        void filter(boolean restoreScroll){
            if(adapter==null) return;
            // The scroll position and pixel offset are read before visible is rebuilt, because
            // they refer to the old list.
            int index=list.getFirstVisiblePosition();View first=list.getChildAt(0);int top=first==null?0:first.getTop();
            // The anchor is a contact id only when the first visible row is a contact; over a
            // letter row it is null, and the plain index is used as a fallback.
            String anchorId=index<visible.size()&&visible.get(index) instanceof JSONObject?((JSONObject) visible.get(index)).optString("id"):null;
            visible.clear();LinkedHashMap<String,Integer> sections=new LinkedHashMap<>();String current="";
            for(JSONObject x:all){String id=x.optString("id");if(!ContactSearchIndex.matches(queryValue,x.optString("name"),id,notes.get(id),latin.get(id)))continue;
                String bucket=letter(x);if(!bucket.equals(current)){current=bucket;sections.put(current,visible.size());visible.add(bucket);} visible.add(x);}
            adapter.notifyDataSetChanged();rail.removeAllViews();
            for(Map.Entry<String,Integer> s:sections.entrySet()){TextView t=ui.text(s.getKey(),12,0xFF909090,true);t.setGravity(Gravity.CENTER);
                // Tapping a rail letter scrolls the list to that letter's row.
                t.setContentDescription("跳转到 "+s.getKey()+" 开头的联系人");t.setOnClickListener(v->list.setSelection(s.getValue()));
                rail.addView(t,new LinearLayout.LayoutParams(-1,ui.d(44)));}
            // A refresh keeps the first visible contact in place; a new query starts at the top.
            if(restoreScroll){
                int target=-1;if(anchorId!=null)for(int i=0;i<visible.size();i++)if(visible.get(i) instanceof JSONObject
                        &&anchorId.equals(((JSONObject)visible.get(i)).optString("id"))){target=i;break;}
                // If the anchor is gone, the old index is clamped to the new size. For example,
                // index 40 with 10 rows gives 9, and an empty list gives max(0,-1)=0.
                list.setSelectionFromTop(target<0?Math.min(index,Math.max(0,visible.size()-1)):target,top);
            } else list.setSelection(0);
            clear.setVisibility(queryValue.isEmpty()?View.INVISIBLE:View.VISIBLE);
            // A query made only of spaces still counts as no query, so the message shown is the
            // one for an empty directory rather than "no match".
            state.setText(visible.isEmpty()?(queryValue.trim().isEmpty()?"暂无联系人，可通过“新的好友”添加":"没有匹配的联系人"):"");
        }
        /**
         * The answer in flight will be dropped by the generation bump, so loading must be reset or
         * the load on resume would return early.
         */
        @Override public void onPause(){loading=false;super.onPause();}
        /**
         * View references are cleared so the next onCreateView rebuilds the shell, while the
         * contact data in the fields is kept for immediate redisplay.
         */
        @Override public void onDestroyView(){debounce.removeCallbacksAndMessages(null);query=null;list=null;adapter=null;rail=null;clear=null;super.onDestroyView();}
    }

    public static final class Search extends Page {
        /**
         * searchDraft keeps the typed UID across pauses and view recreation; found holds the last
         * verified profile.
         */
        EditText value; JSONObject found; Button submit; boolean searching;
        String searchDraft="";
        @Override void clearAccountState(){searchDraft="";found=null;searching=false;}
        /**
         * Each load rebuilds the input card as the only row, filled from the saved draft.
         */
        @Override String title(){return "查找用户";} @Override void load(){reset("");
            LinearLayout field=card(); LinearLayout search=ui.row();
            value=ui.field("输入UID",false,false);value.setText(searchDraft);value.setSingleLine(true);value.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Nineteen characters matches the longest UID the pattern in search() accepts.
            value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
            value.setImeOptions(EditorInfo.IME_ACTION_SEARCH);value.setOnEditorActionListener((tv,action,event)->{
                if(action==EditorInfo.IME_ACTION_SEARCH){search();return true;}return false;});
            search.addView(value,new LinearLayout.LayoutParams(0,ui.d(48),1));
            submit=ui.button("搜索",true,this::search);
            LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ui.d(76),ui.d(48));sp.leftMargin=ui.d(8);search.addView(submit,sp);
            field.addView(search);rows.addView(field);}
        /**
         * Ignored while a search is running, without a login, or when the page is no longer valid.
         */
        void search(){if(owner==null||searching||!valid(generation))return;String target=value.getText().toString().trim();
            // Accepts 1 to 19 digits with no leading zero. For example, "123" passes and "0123" is
            // rejected with a field error.
            if(!target.matches("[1-9][0-9]{0,18}")){value.setError("请输入正确 UID");return;}
            searchDraft=target; searching=true; submit.setEnabled(false);
            // Keeps the first row, which is the input card, and removes any earlier result.
            clearRetry(); while(rows.getChildCount()>1)rows.removeViewAt(1);
            int request=++generation;found=null;state.setText("正在核对公开资料…");
            host().runtime().api.post("api_app.php","get_user_profile_by_uid",
                    Collections.singletonMap("target_user_id",target),r->{if(!valid(request))return;
                searching=false;submit.setEnabled(true);
                // If the field was edited while the request ran, the answer belongs to the old
                // text and is discarded.
                if(!target.equals(value.getText().toString().trim())){
                    state.setText("输入已变化，请重新搜索");return;
                }
                if(r.status==LegacyApiClient.Status.SUCCESS&&r.data!=null){
                    // Accepts the profile either nested under "user" or as the top-level data
                    // object.
                    JSONObject user=r.data.optJSONObject("user");if(user==null)user=r.data;
                    // A success object for another identity is not a substitute for the
                    // requested UID and must not enter navigation or display state.
                    if(!target.equals(user.optString("id"))){
                        state.setText("返回资料与输入 UID 不一致。");return;
                    }
                    found=user;state.setText("");
                    result(user);
                }
                else{state.setText(r.message);retry(this::search);}
            });}
        /**
         * Saves the draft and re-enables the button, since the answer in flight will fail valid()
         * after the pause.
         */
        @Override public void onPause(){
            if(value!=null)searchDraft=value.getText().toString();
            searching=false;
            if(submit!=null)submit.setEnabled(true);
            super.onPause();
        }
        /**
         * The title is display_name if present, else name, else "UID " with the id; both the row
         * and the button open the same profile.
         */
        void result(JSONObject user){while(rows.getChildCount()>1)rows.removeViewAt(1);
            LinearLayout card=card();LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.topMargin=ui.d(14);card.setLayoutParams(cp);
            ui.add(card,ui.item(!user.isNull("display_name")?user.optString("display_name"):!user.isNull("name")?user.optString("name"):"UID "+user.optString("id"),"UID "+user.optString("id"),"person",()->host().show(
                    ImPublicProfileFragment.create(user.optLong("id")),true)),-2);
            Button profile=ui.button("查看资料",false,()->host().show(ImPublicProfileFragment.create(user.optLong("id")),true));
            ui.add(card,profile,44);rows.addView(card);}
    }

    public static final class Requests extends Page {
        /**
         * before is the paging cursor, where "0" means the first page; seen holds notice ids
         * already rendered, to drop duplicates across pages.
         */
        String before="0";boolean loading;Button more;final Set<String> seen=new HashSet<>();
        @Override void clearAccountState(){before="0";loading=false;seen.clear();more=null;}
        /**
         * A full load always restarts from the first page.
         */
        @Override String title(){return "新的朋友";} @Override void load(){if(loading)return;before="0";clearRetry();state.setText("");fetch();}
        /**
         * The cursor is copied at call time so this answer is matched to the page it asked for.
         * The cache flag passed to post is true only when the first page is reloaded after notices
         * were already shown.
         */
        void fetch(){if(loading||owner==null||!valid(generation))return;loading=true;final int request=++generation;
            final String cursor=before;state.setText("");if(more!=null)more.setEnabled(false);
            host().runtime().dashboard.post("api_account_v3.php","own_friend_notices",
                    Collections.singletonMap("before_id",cursor),"0".equals(cursor)&&!seen.isEmpty(),r->{
                // Any "more" button is removed first; a new one is added at the end only if the
                // answer says there is more.
                if(!valid(request))return;loading=false;if(more!=null){rows.removeView(more);more=null;}
                try{if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)throw new JSONException("friend notice unavailable");
                    // The answer is accepted only if owner_uid equals the captured uid, read_only
                    // is true and source has the expected value; anything else goes to the catch
                    // branch.
                    JSONObject data=r.data;if(!owner.stamp.uid.equals(data.optString("owner_uid"))
                            ||!data.optBoolean("read_only")||!data.optString("source").equals("original_friend_notices"))
                        throw new JSONException("friend notice owner");
                    JSONArray items=data.getJSONArray("items");
                    // The first page replaces the old list, but only after the ownership checks
                    // pass, so a rejected answer leaves the rows on screen.
                    if(cursor.equals("0")){rows.removeAllViews();seen.clear();}
                    // A page with more than 30 items is rejected as a whole.
                    if(items.length()>30)throw new JSONException("notice page size");
                    // A missing id or uid makes getString throw and fails the whole page. Ids that
                    // fail their pattern (up to 18 digits for the notice, 19 for the uid) or
                    // repeat are skipped.
                    for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);String id=item.getString("id");
                        String uid=item.getString("uid");if(!id.matches("[1-9][0-9]{0,17}")
                                ||!uid.matches("[1-9][0-9]{0,18}")||!seen.add(id))continue;
                        LinearLayout row=ui.col();row.setBackgroundColor(0xFF181818);row.setPadding(ui.d(16),0,ui.d(16),0);
                        String subtitle=(item.optBoolean("current_friend")?"已成为好友":"好友动态")+" · "+CommerceFeed.shortTime(item.optString("created_at"));
                        LinearLayout header=NativeMessageUi.avatarRow(host(),ui,item.optString("name"),subtitle,item.optString("avatar"),
                                null,()->valid(generation),()->host().show(ImPublicProfileFragment.create(Long.parseLong(uid)),true));
                        ui.add(row,header,-2);ui.add(rows,row,-2);ui.gap(rows,8);
                    }
                    // seen spans all pages loaded so far, so the empty message appears only when
                    // no page had any notices.
                    state.setText(seen.isEmpty()?"暂无新的朋友":"");
                    if(data.optBoolean("has_more")){String next=data.getString("next_before");
                        // The next cursor must be a valid id and differ from the current one. For
                        // example, cursor "500" answered with next_before "500" is an error, which
                        // stops the same page from being requested forever.
                        if(!next.matches("[1-9][0-9]{0,17}")||next.equals(cursor))throw new JSONException("notice cursor");
                        before=next;more=ui.button("更早的好友动态",false,this::fetch);ui.add(rows,more,48);}
                }catch(Exception e){
                    state.setText("好友动态暂未刷新");
                    more=ui.button("重新读取",false,this::fetch);ui.add(rows,more,48);
                }
            });}
        /**
         * Resets loading so the refresh on resume, which Page requests for this class, can start.
         */
        @Override public void onPause(){loading=false;super.onPause();}
    }

    public static final class Advisors extends Page {
        /**
         * Normalized advisors holding only id, name and avatar; the adapter reads from this list.
         */
        private final List<JSONObject> people=new ArrayList<>();
        private ListView list;
        /**
         * A directory that has not been shown yet is requested again on the next resume, since the
         * answer in flight is dropped after the pause.
         */
        @Override public void onPause(){super.onPause();if(list!=null&&list.getAdapter()==null)resumeRefresh=true;}
        @Override String title(){return "服务顾问";}
        @Override void clearAccountState(){people.clear();}
        /**
         * Each load replaces rows with a new ListView that has no adapter; the adapter is attached
         * on the first good answer, so a null adapter means nothing has been shown yet.
         */
        @Override void load(){reset("");list=new ListView(getActivity());list.setDivider(null);list.setVerticalScrollBarEnabled(false);list.setBackgroundColor(0xFF181818);rows.addView(list,new LinearLayout.LayoutParams(-1,-1));
            final int request=++generation;host().runtime().dashboard.post("api_customer_service.php","get_list",
                    Collections.emptyMap(),r->{if(!valid(request))return;try{if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)throw new JSONException("Directory unavailable");
                JSONArray raw=r.data.getJSONArray("list");List<JSONObject> next=new ArrayList<>();Set<String> ids=new HashSet<>();
                // The id is taken from user_id, then uid, then id, and is an empty string if none
                // is present.
                for(int i=0;i<raw.length();i++){JSONObject x=raw.getJSONObject(i);String id=x.optString("user_id",x.optString("uid",x.optString("id","")));
                    // A single entry whose id ProfileSharePolicy.link rejects fails the whole
                    // directory, which then shows the error and a retry.
                    try{ProfileSharePolicy.link(id);}catch(Exception e){throw new JSONException("Invalid public advisor ID");}
                    // Repeated ids are dropped. The name falls back to display_name and then a
                    // generic label, and the avatar falls back to headimg.
                    if(ids.add(id))next.add(new JSONObject().put("id",id).put("name",x.optString("name",
                            x.optString("display_name","服务顾问"))).put("avatar",x.optString("avatar",x.optString("headimg",""))));}
                people.clear();people.addAll(next);state.setText(people.isEmpty()?"暂无服务顾问":"");
                // people is updated before the adapter is attached or notified, so the list reads
                // the new entries.
                if(list.getAdapter()==null)list.setAdapter(new BaseAdapter(){
                    @Override public int getCount(){return people.size();}@Override public Object getItem(int p){return people.get(p);}
                    @Override public long getItemId(int p){return people.get(p).optLong("id");}
                    @Override public View getView(int p,View old,ViewGroup parent){
                        // A new row is built with the current entry's name; a reused row gets its
                        // name set below.
                        JSONObject x=people.get(p);LinearLayout row=old instanceof LinearLayout?(LinearLayout)old
                                :NativeMessageUi.avatarRow(host(),ui,x.optString("name"),null,x.optString("avatar"),
                                null,()->valid(generation),()->{});
                        // Reaching the name depends on the avatarRow layout: the avatar at child
                        // 0, and a column at child 1 whose first child is the name.
                        String expected=x.optString("id");row.setTag(expected);((TextView)((LinearLayout)row.getChildAt(1)).getChildAt(0)).setText(x.optString("name"));
                        ((PublicAvatarView)row.getChildAt(0)).loadIdentity(host().runtime().api.socketClient(),x.optString("id"),x.optString("avatar"),()->valid(generation)&&expected.equals(row.getTag()));
                        // The click listener is replaced on each bind, so a reused row opens the
                        // profile it shows now.
                        row.setOnClickListener(v->{if(valid(generation))host().show(ImPublicProfileFragment.create(Long.parseLong(expected)),true);});
                        row.setPadding(ui.d(4),0,ui.d(4),0);row.setBackgroundColor(0xFF181818);return row;}});
                else((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
            }catch(Exception e){state.setText("服务顾问暂未刷新");retry(this::load);}});}
    }
}
