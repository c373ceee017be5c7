/*
 * Maps three routes to small RightsScreen pages. The settlement and agreement pages only link
 * onward. The order alert page first checks the kind and order id from its scope, then reads one
 * own-funds order and shows its id, status and time with a link to its detail page.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.OwnFundsOrders;

public final class ReviewedWorkspacePages {
    private ReviewedWorkspacePages(){}
    public static Fragment create(String route, Bundle scope) {
        // An unknown route gives null. The given scope bundle is set as arguments directly,
        // without a copy.
        Fragment f=route.equals("settlement-records")?new Settlements():route.equals("c2c-alert")?new OrderAlert():route.equals("advisor-service-agreement")?new AdvisorAgreement():null;
        if(f!=null)f.setArguments(scope);return f;
    }

    public static final class Settlements extends RightsScreen{
        @Override protected String title(){return "本人结算与付款记录";}
        @Override protected void load(){clear(); state.setText(""); nav(card(),"原结算记录","实际付款和到账另核",
                "rebate-settlement",args("kind","settlements"));}
    }

    public static final class OrderAlert extends RightsScreen{
        @Override protected String title(){return "原交易订单提醒";}
        /**
         * An exception from the id check or a kind other than deposit or withdraw both lead to the
         * fallback links, and no request is made.
         */
        @Override protected void load(){clear();String kind=scope().getString("kind",""),id=scope().getString("order_id","");try{OwnFundsOrders.id(id,false);
            if(!kind.equals("deposit")&&!kind.equals("withdraw"))throw new IllegalArgumentException("Original order scope required");}
            catch(Exception e){state.setText("请从本人原单选择要核对的交易。");LinearLayout c=card();
                nav(c,"本人充值原单",null,"recharge-records",new Bundle());nav(c,"本人回收原单",null,"recycle-records",new Bundle());return;}
            read("api_account_v3.php","own_funds_order",fields("kind",kind,"order_id",id),res->{
            // The response is parsed against the current session uid together with the requested
            // kind and id.
            OwnFundsOrders.Order o=OwnFundsOrders.detail(res,host().runtime().sessions.capture().stamp.uid,kind,id);clear();LinearLayout c=card();
            // Missing status or update time is shown as 未记录 instead of being left blank.
            fact(c,"原单编号",o.id);fact(c,"原单状态",o.status==null?"未记录":status(o.status));
            fact(c,"记录时间",o.updatedAt!=null?o.updatedAt:"未记录");
            hint("原交易状态按实际记录展示。付款状态与本人实际到账分别核对。");
            // deposit opens recharge-detail, and the only other allowed kind, withdraw, opens
            // recycle-detail.
            Bundle b=args("order_id",o.id);nav(c,"查看原单",null,kind.equals("deposit")?"recharge-detail":"recycle-detail",b);});}
    }
    public static final class AdvisorAgreement extends RightsScreen{
        @Override protected String title(){return "顾问服务协议与签署记录";}
        @Override protected void load(){clear();state.setText("");hint("查看本人原协议正文、版本与签署记录。");
            nav(card(),"查看本人原协议记录",null,"advisor-agreement",new Bundle());}
    }
}
