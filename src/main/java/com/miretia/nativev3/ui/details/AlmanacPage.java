/*
 * Builds today's almanac view from AlmanacDay.today(): a date card with the solar, lunar and
 * ganzhi labels and an optional solar term, then cards for the yi and ji texts. A refresh button
 * and onResume both rerun load.
 */
package com.miretia.nativev3.ui.details;

import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AlmanacDay;

public final class AlmanacPage extends DetailScreen {
    @Override protected String title(){return"今日黄历";}
    @Override protected void load(){
        // Clearing first lets refresh and resume rebuild the view without duplicating cards.
        clear();
        state.setText("");
        AlmanacDay day=AlmanacDay.today();
        LinearLayout date=card();
        ui.add(date,ui.text(day.solarLabel,22,0xFFD6D6D6,true),-2);
        ui.gap(date,12);
        ui.add(date,ui.text(day.lunarLabel,18,0xFFD6D6D6,true),-2);
        ui.gap(date,8);
        ui.add(date,ui.text(day.ganZhi,13,0xFF909090,false),-2);
        // The solar-term line and its gap appear only when the day has a term.
        if(!day.jieQi.isEmpty()){
            ui.gap(date,8);
            ui.add(date,ui.text(day.jieQi,14,0xFFFF6A00,true),-2);
        }
        LinearLayout suitable=card();
        ui.add(suitable,ui.text("宜",17,0xFFFF6A00,true),-2);ui.gap(suitable,12);
        ui.add(suitable,ui.text(day.yiText(),15,0xFFD6D6D6,false),-2);
        LinearLayout avoid=card();
        ui.add(avoid,ui.text("忌",17,0xFF909090,true),-2);ui.gap(avoid,12);
        ui.add(avoid,ui.text(day.jiText(),15,0xFFD6D6D6,false),-2);
        hint("按北京时间更新 · 传统民俗参考");
        ui.add(content,ui.button("刷新今日",false,this::load),48);
    }
    /**
     * The null check skips reloading before the view content exists.
     */
    @Override public void onResume(){super.onResume();if(content!=null)load();}
}
