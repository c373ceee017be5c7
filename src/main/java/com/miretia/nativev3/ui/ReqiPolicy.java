/*
 * Static allow checks: a page URL must be https on the same host as a base URL, an API URL must be
 * on one fixed host under /api/v1/ or the manifest path, and a header name must be one of three.
 */
package com.miretia.nativev3.ui;

import java.net.URI;

final class ReqiPolicy{private ReqiPolicy(){}
/**
 * If the base URL has no host, getHost returns null, the call throws, and the result is false.
 */
static boolean page(String url,String baseUrl){try{URI u=URI.create(url),b=URI.create(baseUrl);return"https".equals(u.getScheme())&&b.getHost().equals(u.getHost())&&u.getRawUserInfo()==null&&(u.getPort()==-1||u.getPort()==443);}catch(Exception e){return false;}}
/**
 * The raw, undecoded path is checked, and any path containing ".." is refused.
 */
static boolean api(String url){try{URI u=URI.create(url);return"https".equals(u.getScheme())&&"app-service.example".equals(u.getHost())&&u.getRawUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&(u.getRawPath().startsWith("/api/v1/")||u.getRawPath().equals("/reqi-release-manifest.json"))&&!u.getRawPath().contains("..");}catch(Exception e){return false;}}
/**
 * Names are matched without regard to case, and a null name is refused.
 */
static boolean header(String name){return name!=null&&(name.equalsIgnoreCase("Authorization")||name.equalsIgnoreCase("Content-Type")||name.equalsIgnoreCase("Accept"));}}
