/*
 * Loads, checks, caches and refreshes public holiday data one year at a time. year() looks first
 * in the in-memory map, then in an atomically written file in app storage, then in a bundled
 * asset, and validates each source before caching it. title() and snapshot() read through year().
 * ensure() throttles requests and starts a background download, which normalize() reshapes and
 * save() writes and caches. The static map, the running set and the bundled object are shared and
 * guarded by the class lock.
 */
package com.lorrario.calendar;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 공식 휴일 저장소를 제한적으로 조회하고 검증된 연도만 오프라인 저장소에 보관한다.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored","deprecation"}) final class Holidays {
    // Milliseconds in one day; ensure() uses it as the freshness window for automatic refreshes.
    static final long DAY=86_400_000L;
    static final String SOURCE="한국천문연구원 특일 정보 · distbe 공개 피드";
    static final String SOURCE_URL="https://github.com/distbe/holidays";
    // Holds only validated years, so a missing year is never cached and each later lookup tries
    // the file and the asset again.
    static final Map<Integer,JSONObject> memory=new HashMap<>();
    // Years whose download is in flight, which keeps a second fetch of the same year from
    // starting.
    static final Set<Integer> running=new HashSet<>();
    // Parsed from the asset at most once and then reused for every year.
    static JSONObject bundled;

    static synchronized JSONObject year(Context c,int y){
        if(memory.containsKey(y))return memory.get(y);JSONObject out=null;
        // A missing, unreadable or invalid file sets out to null so the lookup falls through to
        // the asset.
        try{out=new JSONObject(new String(new AtomicFile(new File(c.getFilesDir(),"holidays-"+y+".json")).readFully(),StandardCharsets.UTF_8));validate(out,y);}catch(Exception ignored){out=null;}
        // validate runs before the assignment, so an invalid asset entry leaves out null.
        if(out==null)try{if(bundled==null)try(InputStream in=c.getAssets().open("holidays.json")){bundled=new JSONObject(new String(UiUpdates.read(in,200_000),StandardCharsets.UTF_8));}JSONObject b=bundled.optJSONObject(String.valueOf(y));if(b!=null)validate(b,y);out=b;}catch(Exception ignored){}
        if(out!=null)memory.put(y,out);return out;
    }

    static String title(Context c,LocalDate d){
        // Returns an empty string when the year or the date is absent; several names on one date
        // are joined into one string.
        JSONObject y=year(c,d.getYear());if(y==null)return"";JSONArray a=y.optJSONObject("dates").optJSONArray(d.toString());if(a==null)return"";
        List<String>n=new ArrayList<>();for(int i=0;i<a.length();i++)n.add(a.optString(i));return String.join(" · ",n);
    }

    static String compact(String name){return name.contains("대체공휴일")?"대체공휴일":name;}

    // Keeps only entries whose kind is 1 and whose holiday flag is true, and rejects the whole
    // year if any kept entry is malformed.
    static JSONObject normalize(JSONArray source,int year,long updated)throws Exception{
        JSONObject days=new JSONObject();int count=0;
        for(int i=0;i<source.length();i++){
            JSONObject e=source.getJSONObject(i);
            if(e.optInt("kind")!=1||!Boolean.TRUE.equals(e.opt("holiday")))continue;
            String d=e.getString("date"),name=e.getString("name").trim();
            // Comparing with toString() keeps only dates already in canonical ISO form.
            LocalDate parsed=LocalDate.parse(d);if(parsed.getYear()!=year||!d.equals(parsed.toString())||name.isEmpty()||name.length()>100||name.matches(".*[\\p{Cntrl}].*"))throw new IOException("Invalid holiday");
            JSONArray names=days.optJSONArray(d);if(names==null){names=new JSONArray();days.put(d,names);}
            // count adds one per distinct date and name pair, so the same holiday listed twice
            // counts once.
            boolean duplicate=false;for(int j=0;j<names.length();j++)duplicate|=name.equals(names.getString(j));if(!duplicate){names.put(name);count++;}
        }
        // Passing this check is not enough on its own: 12 names spread over 9 dates still fail
        // validate's limit of 10 to 50 dates.
        if(count<10||count>50)throw new IOException("Incomplete holiday year");
        JSONObject payload=new JSONObject().put("year",year).put("updatedAt",updated).put("source",SOURCE).put("dates",days);validate(payload,year);return payload;
    }

    static void validate(JSONObject o,int y)throws Exception{
        if(o.getInt("year")!=y||o.getLong("updatedAt")<=0)throw new IOException("Invalid holiday metadata");
        JSONObject days=o.getJSONObject("dates");if(days.length()<10||days.length()>50)throw new IOException("Incomplete holiday year");
        for(Iterator<String>it=days.keys();it.hasNext();){
            String k=it.next();LocalDate d=LocalDate.parse(k);if(d.getYear()!=y||!k.equals(d.toString()))throw new IOException("Wrong year");
            JSONArray names=days.getJSONArray(k);if(names.length()==0||names.length()>5)throw new IOException("Invalid names");
            for(int i=0;i<names.length();i++){String n=names.getString(i);if(n.isEmpty()||n.length()>100||n.matches(".*[\\p{Cntrl}].*"))throw new IOException("Invalid name");}
        }
    }

    // Memory is updated only after finishWrite succeeds; on failure failWrite discards the partial
    // write and the previous file stays.
    static synchronized void save(Context c,JSONObject payload,int y)throws Exception{
        validate(payload,y);AtomicFile f=new AtomicFile(new File(c.getFilesDir(),"holidays-"+y+".json"));FileOutputStream out=null;
        try{out=f.startWrite();out.write(payload.toString().getBytes(StandardCharsets.UTF_8));f.finishWrite(out);memory.put(y,payload);}catch(Exception e){if(out!=null)f.failWrite(out);throw e;}
    }

    static void ensure(Context context,int year,boolean manual,Runnable refresh){
        // Only years from 2004 to next year are fetched; the thread holds the application context.
        Context c=context.getApplicationContext();long now=System.currentTimeMillis();if(year<2004||year>LocalDate.now().getYear()+1)return;
        // Throttle attempts per year and skip fresh data unless the refresh is manual
        synchronized(Holidays.class){JSONObject current=year(c,year);long last=c.getSharedPreferences("holiday_sync",Context.MODE_PRIVATE).getLong("attempt:"+year,0);
        // The minimum gap since the last attempt is 15 seconds for manual refreshes and one hour
        // for automatic ones, so an automatic call 30 minutes after an attempt returns here.
        if(running.contains(year)||now-last<(manual?15_000:3_600_000)||(!manual&&current!=null&&now-current.optLong("updatedAt")<DAY))return;
        // The attempt time is stored before fetching, so failed attempts also count toward the
        // throttle.
        running.add(year);c.getSharedPreferences("holiday_sync",Context.MODE_PRIVATE).edit().putLong("attempt:"+year,now).apply();}
        // Redirects are refused, any failure is silently dropped, and refresh runs on this worker
        // thread whether or not the fetch succeeded.
        new Thread(()->{try{HttpURLConnection cn=(HttpURLConnection)new URL("https://holidays.dist.be/"+year+".json").openConnection();cn.setConnectTimeout(5000);cn.setReadTimeout(5000);cn.setInstanceFollowRedirects(false);cn.setRequestProperty("Accept","application/json");try{if(cn.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Holiday feed unavailable");try(InputStream in=cn.getInputStream()){save(c,normalize(new JSONArray(new String(UiUpdates.read(in,250_000),StandardCharsets.UTF_8)),year,System.currentTimeMillis()),year);}}finally{cn.disconnect();}}
        catch(Exception ignored){}finally{synchronized(Holidays.class){running.remove(year);}if(refresh!=null)refresh.run();}},"calendar-holidays-"+year).start();
    }

    // Merges every cached year with last, current and next year, keyed by year string; an error
    // returns whatever was gathered so far.
    static synchronized String snapshot(Context c){JSONObject out=new JSONObject();try{for(int y:memory.keySet())out.put(String.valueOf(y),memory.get(y));int now=LocalDate.now().getYear();for(int y=now-1;y<=now+1;y++){JSONObject h=year(c,y);if(h!=null)out.put(String.valueOf(y),h);}}catch(Exception ignored){}return out.toString();}
}
