/*
 * Validates and normalizes one payment settings change into an immutable value: the binding
 * (owner, epoch, request key, expected revision) plus the exact field map for one of four
 * operations. Any invalid input throws IllegalArgumentException, and PaymentJournal rebuilds
 * stored intents through this same constructor, so they are checked again.
 */
package com.miretia.nativev3.payment;

import com.miretia.nativev3.trade.TradeContract;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PaymentIntent {
    public final String uid,epoch,key,revision,operation;
    public final Map<String,String> fields;
    public PaymentIntent(String owner,String epoch,String key,String revision,String operation,Map<String,String> input){
        // The key must be 16 to 80 characters: an alphanumeric first, then alphanumerics, colons,
        // underscores or hyphens. The revision must be 64 lowercase hex characters.
        if(operation==null||input==null)throw new IllegalArgumentException("Invalid payment operation");if(!TradeContract.validId(owner)||epoch==null||epoch.isEmpty()||key==null||!key.matches("[A-Za-z0-9][A-Za-z0-9:_-]{15,79}")||revision==null||!revision.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Invalid payment binding");
        this.uid=owner;this.epoch=epoch;this.key=key;this.revision=revision;this.operation=operation;LinkedHashMap<String,String>m=new LinkedHashMap<>();
        // Example for alipay_account: "+86 138-0000-0000" loses its spaces and hyphens to become
        // "+8613800000000", then loses the +86 prefix, giving "13800000000"; a value containing @
        // is lower-cased instead. Length caps are 160 for bank_branch, 128 for alipay_account and
        // wechat_id, and 64 for the other fields.
        if(operation.equals("channel")){String c=input.get("channel");m.put("channel",c);String[]keys="alipay".equals(c)?new String[]{"alipay_name","alipay_account"}:"wechat".equals(c)?new String[]{"wechat_name","wechat_id"}:"bank_cn".equals(c)?new String[]{"bank_name","bank_branch","bank_account"}:null;if(keys==null)throw new IllegalArgumentException("该渠道尚未开放");for(String k:keys){String v=value(input,k,true,k.equals("bank_branch")?160:k.equals("alipay_account")||k.equals("wechat_id")?128:64);if(k.equals("alipay_account")){v=v.contains("@")?v.toLowerCase(Locale.ROOT):v.replaceAll("[\\s-]","");if(v.matches("\\+861[3-9][0-9]{9}"))v=v.substring(3);else if(v.matches("861[3-9][0-9]{9}"))v=v.substring(2);if(!v.matches("(?i)(?:1[3-9][0-9]{9}|[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,})"))throw new IllegalArgumentException("支付宝账号必须是手机号或邮箱");}m.put(k,v);}
        }else if(operation.equals("note")){m.put("note",value(input,"note",false,1000));}else if(operation.equals("preferred")){String t=value(input,"type",true,16);if(!t.equals("alipay")&&!t.equals("wechat"))throw new IllegalArgumentException("仅支付宝或微信可设为首选");m.put("type",t);}else if(operation.equals("qr")){String c=value(input,"channel",true,16),r=value(input,"receipt_id",true,80);if(!(c.equals("alipay")||c.equals("wechat"))||!r.matches("[A-Za-z0-9][A-Za-z0-9:_-]{15,79}"))throw new IllegalArgumentException("原收款码回执无效");m.put("channel",c);m.put("receipt_id",r);}else throw new IllegalArgumentException("Invalid operation");
        // Rejects any input key the operation did not consume, so a change cannot carry extra
        // fields.
        if(!m.keySet().equals(input.keySet()))throw new IllegalArgumentException("仅提交本次修改字段，不清空其他渠道");this.fields=Collections.unmodifiableMap(m);
    }
    /**
     * The length and control-character checks run before trimming, so surrounding whitespace
     * counts toward the cap. Tab, newline and carriage return are allowed.
     */
    private static String value(Map<String,String>m,String k,boolean required,int cap){String v=m.get(k);if(v==null||v.codePointCount(0,v.length())>cap||v.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*"))throw new IllegalArgumentException("资料字段格式不正确");v=v.trim();if(required&&v.isEmpty())throw new IllegalArgumentException("请完整填写当前渠道资料");return v;}
    @Override public String toString(){return "PaymentIntent[redacted]";}
}
