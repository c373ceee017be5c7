/*
 * Automatically rejects incoming secure direct invites. A push observer accepts only payloads
 * addressed to the current session's uid with the secure_signal type, the secure-direct protocol
 * and the invite kind. It then posts a "reject" signal with the reason use_voice_or_video. A small
 * map suppresses repeat replies.
 */
package com.miretia.nativev3.im;

import android.os.SystemClock;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LegacySecureInvites{
    private final Map<String,Long>seen=new LinkedHashMap<>();
    public LegacySecureInvites(NativeRuntime runtime){
        // Any session change empties the map, so entries from another account cannot suppress
        // replies.
        runtime.sessions.addListener(seen::clear);
        runtime.im.addPushObserver((uid,payload)->{
            SessionManager.Capture capture=runtime.sessions.capture();
            if(capture==null||!capture.stamp.uid.equals(uid)||
                    !uid.equals(payload.optString("to_uid"))||
                    !"secure_signal".equals(payload.optString("type"))||
                    !"miretia-secure-direct-v1".equals(payload.optString("protocol"))||
                    !"invite".equals(payload.optString("kind")))return;
            String peer=payload.optString("from_uid");
            String session=payload.optString("session_id");
            // The peer must be a decimal id of 1–10 digits with no leading zero, different from
            // the own uid, and the session must be 32 lowercase hex characters.
            if(uid.equals(peer)||!peer.matches("[1-9][0-9]{0,9}")||
                    !session.matches("[a-f0-9]{32}"))return;
            long now=SystemClock.elapsedRealtime();
            String key=uid+":"+peer+":"+session;
            Long previous=seen.get(key);
            // The same uid, peer and session within 60 s of the last reply are ignored;
            // elapsedRealtime keeps counting even if the wall clock changes.
            if(previous!=null&&now-previous<60_000)return;
            seen.put(key,now);
            while(seen.size()>64)seen.remove(seen.keySet().iterator().next());
            Map<String,String>form=new HashMap<>();
            form.put("session_id",session);
            form.put("peer_id",peer);
            // Each reject carries a fresh random 32-hex-character device id.
            form.put("device_id",UUID.randomUUID().toString().replace("-",""));
            form.put("kind","reject");
            form.put("payload","{\"reason\":\"use_voice_or_video\"}");
            // The response is ignored, so a failed post is neither retried nor reported.
            runtime.api.post("api_secure_v3.php","signal",form,response->{});
        });
    }
}
