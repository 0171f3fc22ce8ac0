/*
 * Builds the rows of a home-screen calendar widget's list for one day. agenda() walks the day's
 * timeline blocks in the order DayPlanner.timeline returns them and puts free gaps between them,
 * starting from the plan's start or the current minute. cells() snaps those rows to a 30-minute
 * grid. Factory reloads stored data and rows in onDataSetChanged, which onCreate also calls, and
 * then builds each list item either as one drawn bitmap (getViewAt) or from text layouts
 * (getLegacyViewAt). Taps send fill-in intents carrying the date plus an event or task id, a start
 * minute, or a command.
 */
package com.lorrario.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetAgendaService extends RemoteViewsService{
  /**
   * The date extra is passed on as a string and parsed later in onDataSetChanged; a missing
   * widgetId becomes -1.
   */
  public RemoteViewsFactory onGetViewFactory(Intent i){return new Factory(this,i.getStringExtra("date"),i.getIntExtra("widgetId",-1));}
  /**
   * Times are minutes since midnight; block is null for a free gap, and end -1 marks a gap left
   * open to the end of the day.
   */
  static final class Row{
    /**
     * activeStart/activeEnd keep the real span when a row has been widened or cut to the grid,
     * freeEnd is where the gap's free time ends, and gapHead marks a gap's first cell.
     */
    int start,end,activeStart,activeEnd,freeEnd;DayPlanner.Block block;boolean gapHead=true;
    // A gap's own span is its active span; cells() sets its own on each cell.
    Row(int s,int e){start=s;end=e;freeEnd=e;activeStart=s;activeEnd=e;}
    /**
     * Block rows keep active span 0..0 until cells() copies the block's span in.
     */
    Row(DayPlanner.Block b){block=b;start=b.start;end=b.end;}
    /**
     * Rounds start up to the half hour, e.g. 615 gives 630 and 600 stays 600.
     */
    int addStart(){return ((start+29)/30)*30;}
    /**
     * Only gaps qualify, and a 30-minute slot from addStart must fit before end, an open end
     * counting as 1440; gap 615–660 gives 630+30<=660, true.
     */
    boolean canAdd(){return block==null&&addStart()+30<=(end<0?1440:end);}
    /**
     * A negative activeEnd leaves the active span open-ended.
     */
    boolean current(int m){return m>=start&&m<end&&m>=activeStart&&(activeEnd<0||m<activeEnd);}
  }
  // Blocks become one row snapped to the 30-minute grid; free gaps are split into 30-minute cells.
  static List<Row> cells(JSONObject data,LocalDate date,LocalDateTime now)throws Exception{
    List<Row> out=new ArrayList<>();
    // Starts are floored to the grid, and an open gap gets a single cell, e.g. start 1300 gives s
    // 1290 and e 1320.
    for(Row row:agenda(data,date,now)){int s=(row.start/30)*30,e=row.end<0?s+30:row.end;
      // Block 615–700 becomes one row 600–720 whose active span stays 615–700; the end is capped
      // at 1440.
      if(row.block!=null){Row r=new Row(s,Math.min(1440,((e+29)/30)*30));r.block=row.block;r.activeStart=row.start;r.activeEnd=row.end;out.add(r);}
      else for(int m=s;m<Math.min(1440,e);m+=30){Row r=new Row(m,m+30);r.gapHead=m==s;r.freeEnd=row.end;r.activeStart=row.start;r.activeEnd=row.end;out.add(r);}
    }return out;
  }
  static List<Row> agenda(JSONObject data,LocalDate date)throws Exception{return agenda(data,date,LocalDateTime.now());}
  /**
   * cut is the earliest minute not yet covered by a row, so gaps fill only the holes between
   * blocks.
   */
  static List<Row> agenda(JSONObject data,LocalDate date,LocalDateTime now)throws Exception{
    List<Row> out=new ArrayList<>();
    // The plan is keyed by the ISO date string; p is null when there are no plans or no entry.
    JSONObject p=data.optJSONObject("plans")==null?null:data.optJSONObject("plans").optJSONObject(date.toString());
    // Ended plans and earlier dates produce only block rows, no gaps.
    boolean past=p!=null&&p.optBoolean("ended")||date.isBefore(now.toLocalDate());
    // Other days use 0, so no block is dropped by the end-time check.
    int nowMinute=date.equals(now.toLocalDate())?now.getHour()*60+now.getMinute():0;
    // The plan start defaults to 540 and is rounded up to the half hour: 545 gives 570, and with
    // now at 615 cut starts at 615.
    int start=(((p==null?540:p.optInt("start",540))+29)/30)*30,cut=Math.max(start,nowMinute);
    for(DayPlanner.Block b:DayPlanner.timeline(data,date)){
      // Blocks already over today are dropped.
      if(b.end<=nowMinute)continue;
      // With cut 615 and a block 660–720 this adds gap 615–660.
      if(!past&&b.start>cut)out.add(new Row(cut,Math.min(1440,b.start)));
      // Taking the max keeps cut from moving back when a block ends inside an earlier one, so gaps
      // never overlap blocks.
      out.add(new Row(b));cut=Math.max(cut,b.end);
    }
    // The tail gap has end -1 and runs to midnight.
    if(!past&&cut<1440)out.add(new Row(cut,-1));
    return out;
  }
  /**
   * Landscape reads the maximum width option, portrait the minimum, defaulting to 320; 24 is
   * subtracted with a floor of 240, so 300 gives 276 and 250 gives 240.
   */
  static int contentWidth(Bundle o,boolean land){
    return Math.max(240,o.getInt(land?AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH:AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,320)-24);
  }
  static JSONObject resolveCategory(JSONObject data,JSONObject c)throws JSONException{
    // Copying through JSON text keeps the puts below off the caller's object.
    JSONObject category=new JSONObject(c.toString());
    JSONObject haru=data.optJSONObject("haru");
    JSONObject kinds=haru==null?null:haru.optJSONObject("kinds");
    // The override is looked up in data.haru.kinds by category id, and each of icon, color and
    // emoji is replaced only when present.
    JSONObject override=kinds==null?null:kinds.optJSONObject(c.optString("id"));
    if(override!=null){
      if(override.has("iconId"))category.put("icon",override.getString("iconId"));
      if(override.has("color"))category.put("color",override.getString("color"));
      if(override.has("emoji"))category.put("emoji",override.getString("emoji"));
    }
    return category;
  }
  /**
   * An empty icon is inferred from keywords in the name, else "star"; any id outside the fixed
   * list becomes "work", so icon() only looks up listed names.
   */
  static String iconId(JSONObject c){String v=c.optString("icon","");if(v.isEmpty()){String n=c.optString("name");v=n.contains("운동")?"exercise":n.contains("미팅")?"meeting":n.contains("식사")?"meal":n.contains("병원")?"health":n.contains("개인")?"personal":"star";}return v.matches("exercise|meeting|meal|shower|shopping|health|travel|study|work|home|music|personal|car|star|coffee|camera|gift|heart|wallet|users|beauty|game|sleep|pet")?v:"work";}
  static Bitmap icon(Context c,JSONObject cat){
    String id=iconId(cat);int res=c.getResources().getIdentifier("category_"+id,"drawable",c.getPackageName());
    // The tile is 34dp square, filled with the category color's RGB at alpha 0x18 and corners at
    // 28% of the side; color defaults to #777074.
    int size=Math.round(34*c.getResources().getDisplayMetrics().density);Bitmap b=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas k=new Canvas(b);int color=Color.parseColor(cat.optString("color","#777074"));Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);p.setColor(0x18000000|(color&0xffffff));k.drawRoundRect(0,0,size,size,size*.28f,size*.28f,p);
    String emoji=cat.optString("emoji","");
    // A short emoji is drawn in place of the drawable and returns early.
    if(!emoji.isEmpty()&&emoji.length()<=24){
      p.setColor(color);p.setTextSize(size*.64f);p.setTypeface(Typeface.DEFAULT);p.setTextAlign(Paint.Align.CENTER);
      // Shifting the baseline by half of ascent plus descent centres the glyph vertically.
      Paint.FontMetrics fm=p.getFontMetrics();k.drawText(emoji,size/2f,size/2f-(fm.ascent+fm.descent)/2f,p);
      return b;
    }
    Drawable d=c.getDrawable(res);
    // mutate() lets the tint apply only to this drawable instance; the icon is inset by a sixth of
    // the side.
    if(d!=null){d=d.mutate();d.setTint(color);int pad=size/6;d.setBounds(pad,pad,size-pad,size-pad);d.draw(k);}return b;
  }
  static final class Factory implements RemoteViewsFactory{
    /**
     * data, config, minute, width and rows are set in onDataSetChanged and read by the view
     * builders.
     */
    final Context c;final String date;final int widgetId;List<Row>rows=new ArrayList<>();JSONObject data;JSONObject config;int minute,width;
    Factory(Context c,String d,int i){this.c=c;date=d;widgetId=i;}
    Factory(Context c,String d){this(c,d,-1);}
    public void onCreate(){onDataSetChanged();}public int getCount(){return rows.size();}
    public void onDataSetChanged(){try{
      data=Store.read(c);config=new UiUpdates(c).config();
      // Other dates get -1, so no gap counts as current.
      LocalDateTime now=LocalDateTime.now();LocalDate day=LocalDate.parse(date);minute=day.equals(now.toLocalDate())?now.getHour()*60+now.getMinute():-1;
      Bundle o=AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId);
      width=WidgetAgendaService.contentWidth(o,c.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
      // Any exception above leaves an empty list instead of failing the widget.
      rows=RefinedWidget.rows(data,day,now);
    }catch(Exception e){rows=new ArrayList<>();}}
    public RemoteViews getViewAt(int pos){
      if(pos<0||pos>=rows.size())return null;
      Row r=rows.get(pos);
      RemoteViews rv=new RemoteViews(c.getPackageName(),R.layout.widget_live_row);
      try{
        WidgetStyle style=new WidgetStyle(config);
        rv.setImageViewBitmap(R.id.live_row,RefinedWidget.drawRow(c,data,r,minute,width));
        // label becomes the accessibility text, starting with the row's clock time.
        Intent fill=new Intent().putExtra("date",date);String label=DayPlanner.clock(r.start);
        if(r.block!=null){
          // Fixed blocks are sent as events, others as tasks.
          fill.putExtra(r.block.fixed?"eventId":"taskId",r.block.item.getString("id"));
          label+=" "+r.block.item.optString("title");
        }else{
          boolean active=r.current(minute);
          // Free minutes count from now in the gap that holds now, e.g. freeEnd 660, minute 615
          // gives 45; any other gap, passed or to come, counts from its start.
          if(r.gapHead||active)label+=" "+(r.freeEnd<0?style.label("openFree","다음 일정 없음"):(r.freeEnd-(active?minute:r.start))+style.label("freeSuffix","분 여유"));
          // The current gap sends cmd live; other gaps pass a start minute only if a 30-minute
          // slot fits before freeEnd.
          if(active){fill.putExtra("cmd","live");label+=" 일정 추가";}
          else if(r.canAdd()&&r.start+30<=(r.freeEnd<0?1440:r.freeEnd))fill.putExtra("start",r.addStart());
        }
        rv.setContentDescription(R.id.live_row,label);
        rv.setOnClickFillInIntent(R.id.live_row,fill);
      }catch(Exception ex){}
      return rv;
    }
    /**
     * Builds text layouts instead of a bitmap: a gap layout with an optional add button, or an
     * item card.
     */
    public RemoteViews getLegacyViewAt(int pos){
      if(pos<0||pos>=rows.size())return null;
      Row r=rows.get(pos);
      if(r.block==null){
        RemoteViews v=new RemoteViews(c.getPackageName(),R.layout.widget_gap);
        v.setTextViewText(R.id.gap_time,DayPlanner.clock(r.start));
        // An open gap shows continuation text; others show their length in minutes.
        v.setTextViewText(R.id.gap_label,r.end<0?"이어서":(r.end-r.start)+"분 여유");
        v.setViewVisibility(R.id.gap_add,r.canAdd()?View.VISIBLE:View.GONE);
        Intent fill=new Intent().putExtra("date",date);
        // Row and add button share one intent, with a start minute only when a slot fits.
        if(r.canAdd())fill.putExtra("start",r.addStart());
        v.setOnClickFillInIntent(R.id.gap_row,fill);v.setOnClickFillInIntent(R.id.gap_add,fill);
        return v;
      }
      RemoteViews v=new RemoteViews(c.getPackageName(),R.layout.widget_agenda_item);
      try{
        DayPlanner.Block b=r.block;JSONObject item=b.item;boolean done=item.optBoolean("done");
        v.setTextViewText(R.id.agenda_time,DayPlanner.clock(b.start));
        // Configured sizes are clamped to 13–15sp for time and 14–20sp for title.
        v.setTextViewTextSize(R.id.agenda_time,TypedValue.COMPLEX_UNIT_SP,Math.max(13,Math.min(15,config.optInt("timeSize",13))));
        v.setTextViewTextSize(R.id.agenda_title,TypedValue.COMPLEX_UNIT_SP,Math.max(14,Math.min(20,config.optInt("titleSize",16))));
        v.setViewVisibility(R.id.agenda_icon,b.fixed?View.VISIBLE:View.GONE);
        v.setViewVisibility(R.id.agenda_check,b.fixed?View.GONE:View.VISIBLE);
        v.setViewVisibility(R.id.agenda_badge,b.fixed?View.VISIBLE:View.GONE);
        v.setViewVisibility(R.id.agenda_end,b.fixed?View.GONE:View.VISIBLE);
        v.setInt(R.id.agenda_card,"setBackgroundResource",b.fixed?R.drawable.widget_fixed:R.drawable.widget_card);
        v.setTextColor(R.id.agenda_time,b.fixed?0xff806099:0xff77727f);
        v.setTextColor(R.id.agenda_title,0xff29272e);
        Intent fill=new Intent().putExtra("date",date);
        if(b.fixed){
          JSONObject category=Store.category(data,item.getString("categoryId"));
          // userTitle wins; a title equal to the category name counts as empty, so
          // DayPlanner.title supplies one.
          String source=item.has("userTitle")?item.getString("userTitle"):item.getString("title").equals(category.getString("name"))?"":item.getString("title");
          v.setTextViewText(R.id.agenda_title,source.isEmpty()?DayPlanner.title(data,item):source);
          v.setImageViewBitmap(R.id.agenda_icon,icon(c,resolveCategory(data,category)));
          v.setContentDescription(R.id.agenda_icon,category.getString("name"));
          fill.putExtra("eventId",item.getString("id"));
        }else{
          v.setTextViewText(R.id.agenda_title,item.getString("title"));
          v.setTextColor(R.id.agenda_title,done?0xff99938c:0xff292725);
          v.setTextViewText(R.id.agenda_check,done?"☑":"○");
          v.setTextViewText(R.id.agenda_end,DayPlanner.clock(b.end)+"까지");
          v.setContentDescription(R.id.agenda_check,done?"완료 취소":"완료");
          fill.putExtra("taskId",item.getString("id"));
          // The check button gets a copy of fill with cmd toggle, so it toggles the task while the
          // card opens it.
          v.setOnClickFillInIntent(R.id.agenda_check,new Intent(fill).putExtra("cmd","toggle"));
        }
        JSONObject plan=data.optJSONObject("plans")==null?null:data.getJSONObject("plans").optJSONObject(date);
        // With fixedSlots on, tasks drop the check and show an icon built from their own fields,
        // with kind as the id for overrides.
        if(!b.fixed&&plan!=null&&plan.optBoolean("fixedSlots",false)){
          v.setViewVisibility(R.id.agenda_check,View.GONE);
          v.setViewVisibility(R.id.agenda_icon,View.VISIBLE);
          JSONObject category=new JSONObject().put("name",item.optString("title")).put("color",item.optString("color","#85848d")).put("icon",item.optString("icon","work"));
          v.setImageViewBitmap(R.id.agenda_icon,icon(c,resolveCategory(data,category.put("id",item.optString("kind")))));v.setTextColor(R.id.agenda_title,0xff292725);
        }
        v.setOnClickFillInIntent(R.id.agenda_card,fill);
        v.setOnClickFillInIntent(R.id.agenda_item,fill);v.setOnClickFillInIntent(R.id.agenda_title,fill);
      }catch(Exception ex){}
      return v;
    }
    /**
     * Item ids are positions, which hasStableIds declares unstable since rows is rebuilt on each
     * reload.
     */
    public RemoteViews getLoadingView(){return null;}public int getViewTypeCount(){return 2;}public long getItemId(int i){return i;}
    public boolean hasStableIds(){return false;}public void onDestroy(){}
  }
}
