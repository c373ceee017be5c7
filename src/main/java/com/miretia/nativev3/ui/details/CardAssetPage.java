/*
 * Shows card assets in one of three modes taken from the fragment arguments: a wallet view of
 * quantity cards, a list of service entries for one card, or a fixed rules text. In wallet mode,
 * load builds one card per matching asset code and records that card's five number views in
 * values. fetch then requests a wallet snapshot and fills those views. Each request takes a new
 * generation number and is tied to the session captured at load, so replies that arrive after a
 * reload, a session change or onDestroyView are dropped.
 */
package com.miretia.nativev3.ui.details;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.domain.WalletSnapshot;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.CardAssets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CardAssetPage extends RightsScreen {
    /**
     * Keyed by asset code in drawing order; each array holds held, available, unavailable, frozen
     * and exchange-occupied views in that order, which fetch indexes by position.
     */
    private final Map<String, TextView[]> values = new LinkedHashMap<>();
    private TextView sync;
    /**
     * Session captured at load; a reply is applied only while this capture is still current.
     */
    private SessionManager.Capture owner;
    /**
     * An empty code means wallet mode draws every card in CardAssets.CODES.
     */
    private String code() { return scope().getString("asset_code", ""); }
    private String mode() { return scope().getString("card_mode", "wallet"); }
    /**
     * Stores both values as arguments so scope() can read them back after the fragment is
     * recreated.
     */
    public static CardAssetPage create(String c,String m){CardAssetPage p=new CardAssetPage();Bundle b=new Bundle();b.putString("asset_code",c);b.putString("card_mode",m);p.setArguments(b);return p;}
    @Override protected String title(){return mode().equals("use")?"使用"+CardAssets.name(code()):mode().equals("rules")?"规则与协议":code().isEmpty()?"我的卡片":CardAssets.name(code());}
    /**
     * Clears values before redrawing so fetch never writes into views from an earlier load;
     * tapping the sync line calls fetch again as a retry.
     */
    @Override protected void load(){clear();owner=host().runtime().sessions.capture();values.clear();state.setText("");if(mode().equals("rules"))rules();else if(mode().equals("use"))uses();else{for(String c:CardAssets.CODES)if(code().isEmpty()||code().equals(c))drawCard(c);sync=ui.text("",12,0xff909090,false);sync.setGravity(Gravity.CENTER);ui.add(content,sync,36);sync.setOnClickListener(v->fetch());fetch();}}
    /**
     * The array stored in values must keep the order held, available, unavailable, frozen,
     * exchange to match the indexes used in fetch.
     */
    private void drawCard(String c){LinearLayout card=card();card.setPadding(ui.d(18),ui.d(20),ui.d(18),ui.d(18));LinearLayout head=ui.row();head.setGravity(Gravity.CENTER_VERTICAL);head.addView(ui.icon(CardAssets.icon(c),29,0xffff6a00),new LinearLayout.LayoutParams(ui.d(38),ui.d(38)));TextView title=ui.text(CardAssets.name(c),19,0xffd6d6d6,true);title.setGravity(Gravity.CENTER_VERTICAL);head.addView(title,new LinearLayout.LayoutParams(0,ui.d(38),1));ui.add(card,head,38);TextView held=CardAssets.number(getActivity(),ui,32);held.setPadding(0,ui.d(14),0,ui.d(4));ui.add(card,held,-2);TextView heldLabel=ui.text("持有数量",12,0xff909090,false);heldLabel.setGravity(Gravity.CENTER);ui.add(card,heldLabel,28);LinearLayout metrics=ui.row();TextView available=metric(metrics,"可用数量"),unavailable=metric(metrics,"不可用数量");ui.add(card,metrics,-2);TextView frozen=detail(card,"冻结数量"),exchange=detail(card,"交易占用");values.put(c,new TextView[]{held,available,unavailable,frozen,exchange});ui.gap(card,12);ui.add(card,ui.button("立即使用",true,()->host().show(create(c,"use"),true)),48);LinearLayout use=card();nav(use,"使用明细",null,ledger(c),new Bundle());LinearLayout rules=ui.item("规则与协议",null,null,()->host().show(create(c,"rules"),true));ui.add(use,rules,52);}
    private TextView metric(LinearLayout row,String label){LinearLayout b=ui.col();b.setPadding(ui.d(2),ui.d(12),ui.d(2),ui.d(12));TextView v=CardAssets.number(getActivity(),ui,20);ui.add(b,v,-2);TextView l=ui.text(label,12,0xff909090,false);l.setGravity(Gravity.CENTER);ui.add(b,l,28);row.addView(b,new LinearLayout.LayoutParams(0,-2,1));return v;}
    private TextView detail(LinearLayout p,String label){LinearLayout r=ui.row();r.setPadding(0,ui.d(10),0,ui.d(10));r.addView(ui.text(label,13,0xff909090,false),new LinearLayout.LayoutParams(0,-2,1));TextView v=CardAssets.number(getActivity(),ui,14);v.setGravity(Gravity.END);r.addView(v,new LinearLayout.LayoutParams(0,-2,2));ui.add(p,r,-2);return v;}
    /**
     * Any code other than UA, UB or TOKEN maps to the hong ledger.
     */
    private static String ledger(String code){return code.equals("UA")?"ua-ledger":code.equals("UB")?"ub-ledger":code.equals("TOKEN")?"token-ledger":"hong-ledger";}
    /**
     * Unavailable is totalHeld minus available, shown only when both are verified and the
     * difference is not negative. For example, held 10 and available 7 gives 3, while held 5 and
     * available 7 gives -2 and shows the pending text. A failed status, missing data or any
     * exception while parsing leaves the numbers unchanged and turns the sync line into a retry
     * prompt.
     */
    private void fetch(){if(owner==null||!isAdded())return;int g=++generation;host().runtime().dashboard.post("api_account_v3.php","wallet_snapshot",Collections.emptyMap(),r->{if(!isAdded()||g!=generation||!host().runtime().sessions.current(owner))return;try{if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)throw new IllegalStateException();WalletSnapshot s=new WalletSnapshot(r.data);for(Map.Entry<String,TextView[]> e:values.entrySet()){WalletSnapshot.Asset a=s.get(e.getKey());TextView[] t=e.getValue();t[0].setText(a.recordAvailable?CardAssets.quantity(a.totalHeld):"暂无记录");t[1].setText(a.availabilityVerified?CardAssets.quantity(a.available):"待核对");t[2].setText(a.availabilityVerified?(DecimalAmount.parse(a.totalHeld).subtract(DecimalAmount.parse(a.available)).compareTo(DecimalAmount.parse("0"))>=0?CardAssets.quantity(DecimalAmount.parse(a.totalHeld).subtract(DecimalAmount.parse(a.available)).plain()):"待核对"):"待核对");t[3].setText(CardAssets.quantity(a.frozen));t[4].setText(CardAssets.quantity(a.exchangeFrozen));}sync.setText("");}catch(Exception exception){sync.setText("数据暂未更新 · 点击重试");}});}
    /**
     * A code that matches none of the four branches gets no service card, only the ledger and
     * rules card.
     */
    private void uses(){LinearLayout card=card();String c=code();if(c.equals("UA")){Bundle saved=new Bundle();saved.putString("card_title","福利卡变现联盟");nav(card,"福利卡变现联盟","福利卡应用","whale-history",saved);}else if(c.equals("UB"))nav(card,"算力卡应用","原锁仓记录与可办理事项","ub-history",new Bundle());else if(c.equals("TOKEN"))nav(card,"通用卡服务办理","查看商家服务及应用内支付方式","original-store-entry",new Bundle());else if(c.equals("HONG"))nav(card,"特权卡权益服务","查看奖励池与可办理事项","hong-original-stats",new Bundle());LinearLayout ledger=card();nav(ledger,"使用明细",null,ledger(c),new Bundle());ui.add(ledger,ui.item("规则与协议",null,null,()->host().show(create(c,"rules"),true)),52);}
    private void rules(){LinearLayout c=card();ui.add(c,ui.text(CardAssets.name(code()),21,0xffd6d6d6,true),48);paragraph(c,"数量说明","持有数量包含可用和不可用部分。不可用数量按持有数量减去可用数量展示；冻结与交易占用单独列出，不重复相加。未核实的数据不会按零显示。");paragraph(c,"使用范围","仅可用于支持该卡片的应用和服务。进入应用查看当前规则、资格和开放状态，提交前再次核对使用数量。");paragraph(c,"规则与协议","每个应用的办理条件、扣除方式、退款或退出条件，以该应用的原有规则和确认页面为准。更换卡片名称不改变账户中的历史数量、归属或协议。");paragraph(c,"记录与核对","每次已确认的业务记录可在使用明细及应用内原记录查看。持有卡片数量不代表现金余额或保证可提现金额。");}
    private void paragraph(LinearLayout p,String title,String body){ui.gap(p,12);ui.add(p,ui.text(title,16,0xffd6d6d6,true),36);TextView t=ui.text(body,14,0xff909090,false);t.setLineSpacing(ui.d(4),1f);ui.add(p,t,-2);ui.gap(p,12);}
    /**
     * Incrementing generation makes any reply still in flight fail its check, so it never touches
     * views that have been released.
     */
    @Override public void onDestroyView(){generation++;owner=null;values.clear();sync=null;super.onDestroyView();}
}
