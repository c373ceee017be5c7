/*
 * Shows the signed-in owner's HONG stats, fetched through an installed Transport and checked by
 * HongStatsContract before any card is drawn. load captures the session owner once, registers as a
 * session listener, draws placeholders, then sends a read tagged with a freshly incremented
 * generation. The callback renders only while current(expected) holds, so replies that arrive
 * after a pause, a session change or a newer request are dropped. hide bumps generation to
 * invalidate in-flight replies, and it runs from pause, session change and view destruction. With
 * no Transport installed the page shows a message and sends no request.
 */
package com.miretia.nativev3.ui.details;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Objects;

/** Owner-only native bridge to the original HONG dividend-unit source. */
public final class HongStatsPage extends RightsScreen implements SessionManager.Listener { public static final String ENDPOINT="api_hong_stats_read_v31.php"; private static volatile Transport transport;
    public interface Transport { void read(SessionManager.Capture owner, com.miretia.nativev3.net.LegacyApiClient.Completion completion); }
    /**
     * Static and volatile, so one installed Transport is shared by every instance and is visible
     * across threads. requireNonNull rejects null, so once installed it can be replaced but not
     * cleared.
     */
    public static void installAfterVerification(Transport value){ transport=Objects.requireNonNull(value); }
    @Override protected String title(){ return "\u7279\u6743\u5361\u5956\u52b1\u6307\u6570"; } private SessionManager sessions; private SessionManager.Capture owner; private boolean active;
    /**
     * Gate for callbacks, retries and the reload button. Example: a request goes out with
     * generation 3, then the page pauses and hide raises it to 4. The late reply sees 3 != 4 and
     * is ignored.
     */
    private boolean current(int expected){ return active&&isAdded()&&isResumed()&&sessions!=null&&owner!=null&&sessions.current(owner)&&expected==generation; }
    /**
     * sessions and owner are captured only on the first load after view creation, because
     * onDestroyView nulls them. If the session later changes, the page shows a message and does
     * not load for the new user. When the page is not resumed, active is reset so that onResume's
     * !active check triggers a load.
     */
    @Override protected void load(){ if(sessions==null){ sessions=host().runtime().sessions; owner=sessions.capture(); sessions.addListener(this); } active=true; clear(); LinearLayout summary=card(); fact(summary,"\u6211\u7684\u5956\u52b1\u6307\u6570","\u2014"); fact(summary,"\u9501\u5b9a\u7279\u6743\u5361","\u2014"); if(!isResumed()){active=false;state.setText("");return;} if(owner==null||!sessions.current(owner)){state.setText("\u767b\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u672c\u4eba\u6743\u76ca\u3002");return;} depositEntry();
        if(transport==null){state.setText("\u539f\u7279\u6743\u5361\u6307\u6570\u67e5\u8be2\u5c1a\u672a\u5b8c\u6210\u9a8c\u6536\u3002");return;}
        // On failure a non-empty server message is shown. The retry checks current(generation)
        // with the latest generation, so it reloads only while the page is still live.
        final int expected=++generation; state.setText(""); try{transport.read(owner, result -> { if(!current(expected)) return; if(result.status!=com.miretia.nativev3.net.LegacyApiClient.Status.SUCCESS||result.data==null){state.setText(result.message.isEmpty()?"\u539f\u7edf\u8ba1\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u3002":result.message); retry(() -> { if(current(generation)) load(); }); return;}
        // The contract is checked against the captured owner's uid. Any validation failure goes to
        // the inner catch, which shows an error and never placeholder zeros.
        try{HongStatsContract c=new HongStatsContract(result.data,owner.stamp.uid); clear(); state.setText(""); LinearLayout m=card(); fact(m,"\u7edf\u8ba1\u65e5\u671f",c.date); fact(m,"\u6211\u7684\u539f\u5956\u52b1\u6307\u6570",c.value("dividend_units")); fact(m,"\u539f\u9501\u5b9a\u7279\u6743\u5361",c.value("frozen_hong")); fact(m,"\u539f\u94b1\u5305\u767b\u8bb0\u91cf",c.value("available_hong")); if(!c.walletExists)hint("\u672a\u627e\u5230\u672c\u4eba\u539f\u7279\u6743\u5361\u94b1\u5305\uff1b\u539f\u7edf\u8ba1\u63090\u6c47\u603b\uff0c\u672a\u521b\u5efa\u94b1\u5305\u3002");
            LinearLayout u=card(); fact(u,"\u672c\u4eba\u4eca\u65e5\u539f\u5956\u52b1",c.value("personal_token_today")+" \u5f20\u901a\u7528\u5361"); fact(u,"\u672c\u4eba\u7d2f\u8ba1\u539f\u5956\u52b1",c.value("personal_token_total")+" \u5f20\u901a\u7528\u5361");
            LinearLayout p=card(); fact(p,"\u5e73\u53f0\u4eca\u65e5\u539f\u5956\u52b1",c.value("platform_token_today")+" \u5f20\u901a\u7528\u5361"); fact(p,"\u5e73\u53f0\u7d2f\u8ba1\u539f\u5956\u52b1",c.value("platform_token_total")+" \u5f20\u901a\u7528\u5361"); fact(p,"\u5e73\u53f0\u539f\u603b\u6307\u6570",c.value("platform_dividend_units")); fact(p,"\u516c\u5171\u6c60\u539f\u6307\u6570",c.value("platform_dividend_units_public")); fact(p,"\u80a1\u4e1c\u6c60\u539f\u6307\u6570",c.value("platform_dividend_units_shareholder"));
            LinearLayout pl=card(); fact(pl,"\u8ba1\u5212\u7edf\u8ba1\u65e5\u671f",c.plannedDate); fact(pl,"\u539f\u6709\u6548\u8ba1\u5212\u6570",c.value("active_dividend_token_plans")); fact(pl,"\u539f\u4eca\u65e5\u8ba1\u5212\u6570\u91cf",c.value("today_dividend_token_planned")+" \u5f20\u901a\u7528\u5361"); hint("\u8ba1\u5212\u6570\u91cf\u4e0e\u5b9e\u9645\u539f\u5956\u52b1\u6d41\u6c34\u5206\u522b\u5c55\u793a\uff1b\u672c\u6b21\u67e5\u8be2\u4e0d\u6295\u5165\u3001\u4e0d\u53d1\u653e\u3001\u4e0d\u8865\u7b97\u6536\u76ca\u3002\u94b1\u5305\u767b\u8bb0\u91cf\u4e0d\u7b49\u4e8e\u53ef\u82b1\u8d39\u6216\u53ef\u63d0\u73b0\u6570\u91cf\u3002");
            // The reload button also goes through current(generation), so taps after a pause or a
            // session switch do nothing.
            depositEntry(); LinearLayout l=card(); nav(l,"\u672c\u4eba\u7279\u6743\u5361\u539f\u6d41\u6c34",null,"hong-ledger",new Bundle()); ui.add(content,ui.button("\u91cd\u65b0\u8bfb\u53d6",false,()->{if(current(generation))load();}),48);
        }catch(Exception e){clear(); depositEntry(); state.setText("\u539f\u6307\u6570\u7edf\u8ba1\u672a\u5b8c\u6574\u6838\u5b9e\uff0c\u672a\u7528\u5360\u4f4d\u96f6\u66ff\u4ee3\u3002"); retry(()->{if(current(generation))load();});}
        });
        }catch(Exception e){state.setText("\u539f\u7279\u6743\u5361\u7edf\u8ba1\u5c1a\u672a\u63a5\u901a\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u8bfb\u53d6\u3002"); retry(()->{if(current(generation))load();});}
    }
    /**
     * Navigates to original-pool-deposit with asset_code HONG and pool_type hong. It is drawn both
     * before the request and after a successful render.
     */
    private void depositEntry(){ Bundle entry=args("asset_code","HONG"); entry.putString("pool_type","hong"); nav(card(),"\u653e\u5165\u539f\u5956\u52b1\u6c60\uff0f\u6838\u5bf9\u539f\u7f16\u53f7",null,"original-pool-deposit",entry); }
    /**
     * Clearing is guarded because hide also runs during view teardown.
     */
    private void hide(){active=false; generation++; requesting=false; if(content!=null)clear();}
    /**
     * When the captured owner is no longer current, the page hides and blanks. It never reloads
     * for the new session.
     */
    @Override public void changed(){ if(sessions!=null&&!sessions.current(owner)){hide(); if(state!=null)state.setText("\u767b\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u4ece\u672c\u4eba\u8d26\u53f7\u91cd\u65b0\u8fdb\u5165\u3002");}}
    /**
     * onPause clears active, so on each return onResume starts a fresh read, but only while the
     * original owner is still current.
     */
    @Override public void onPause(){hide(); super.onPause();} @Override public void onResume(){super.onResume(); if(sessions!=null&&owner!=null&&sessions.current(owner)&&!active)load();}
    /**
     * The listener is removed before sessions is nulled, so a new view recaptures the owner on its
     * next load.
     */
    @Override public void onDestroyView(){hide(); if(sessions!=null)sessions.removeListener(this); sessions=null; owner=null; super.onDestroyView();} }
