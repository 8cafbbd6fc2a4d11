/*
 * Holds the wallpaper console's state, persisted in SharedPreferences, and turns touches into
 * changes to that state. touch() maps screen pixels into a fixed 420-unit-wide panel space using
 * panelScale, left and panelTop. tap() then routes the point to whichever view is active, checked
 * in a fixed order: the reports page, diagnostics, the plate editor, then the main settings rows.
 * Every visible change increments revision. Opening and closing the panel is eased through reveal
 * by animate(). Until the notice is agreed to, only its agree button responds.
 */
package com.dravavex.car3dwall;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Calendar;

/** The wallpaper console: settings panel state, layout and touch targets. */
final class Desk {
    static final int[] FINISH = {0x88A6C4,0xF4F5F6,0x82868B,0x303336,0xB51626,0x164586};
    static final String[] NAMES = {"冰川蓝","雪域白","时光灰","玄空黑","赤帝红","极光蓝"};
    static final String[] SCENES = {"默认","深秋金韵","冬日极光"};
    static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    static final String ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ", NUM = "0123456789";
    /**
     * W and H are the panel's design size in panel units; all hit tests in tap() and edit() use
     * these units, not pixels.
     */
    static final String LETTERS = PROVINCES + ABC + NUM; static final int W = 420, H = 560;
    static final int NOTICE_W = 592, NOTICE_H = 328;
    static final RectF AGREE = new RectF(34,252,558,304);
    /**
     * Takes the smaller of the width fit (91%) and height fit (85%), capped at 39% of width in
     * landscape or at 3 in portrait; e.g. 1080x1920 gives min(2.34, 2.91, 3) = 2.34.
     */
    static float scale(int w,int h){ return Math.min(Math.min(w*.91f/W,h*.85f/H),w>h?w*.39f/W:3f);}
    static float clockSize(int w,int h){return Math.min(h*.076f,w*.068f);} static float clockTop(int h){return h*.127f;}
    /**
     * The viewer or portrait lets the notice use 66% of the height; landscape desktop allows only
     * 36%.
     */
    static float noticeScale(int w,int h,boolean viewer){return Math.min(w*.9f/NOTICE_W,h*(viewer||w<h?.66f:.36f)/NOTICE_H);}
    /**
     * Row centres and the confirm button for the two layouts, in panel units; the viewer layout
     * is taller and its rows 48 apart instead of 44.
     */
    static final class Panel{final int colors,scene,day,plate,footer,row;final RectF confirm;Panel(boolean viewer){colors=viewer?141:95;scene=viewer?209:155;day=viewer?272:213;plate=viewer?335:271;footer=viewer?378:308;row=viewer?48:44;float j=viewer?484:404;confirm=new RectF(28,j,392,j+52);}}
    static final Panel VIEWER=new Panel(true), DESKTOP=new Panel(false);
    final SharedPreferences prefs; Reports reports;
    volatile Runnable refresh, authorize, choose; volatile int theme,mode,finish,revision; volatile String plate; volatile CarState state=CarState.OFFLINE;
    volatile boolean agreed, night, open, diagnostics; Runnable consent; boolean dropdown, guide; volatile boolean guideSeen; private boolean consume, clockDown; private long clockTap; String draft; int cursor; float reveal; private float start; private long began; private float x0,y0;

    /**
     * When "light" is absent but a legacy "night" boolean exists, it maps true to mode 2 and false
     * to mode 1; otherwise mode 0.
     */
    Desk(SharedPreferences prefs){this.prefs=prefs;agreed=prefs.getBoolean("accepted",false);guideSeen=prefs.getBoolean("clockGuideSeen",false);theme=prefs.getInt("theme",0);mode=prefs.getInt("light",prefs.contains("night")?(prefs.getBoolean("night",false)?2:1):0);finish=prefs.getInt("finish",0);plate=prefs.getString("plate","");updateTime();}
    /**
     * Mode 2 forces night, mode 1 forces day, and mode 0 picks night from 18:00 until before
     * 06:00; e.g. 19:00 in mode 0 gives night.
     */
    void updateTime(){int h=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);night=mode==2||mode==0&&(h<6||h>=18);revision++;}
    /**
     * Theme 1 with night yields "autumn-night.jpg"; theme 0 adds no prefix.
     */
    String image(){return image(theme,night);} static String image(int theme,boolean night){return (theme==1?"autumn-":theme==2?"winter-":"")+(night?"night":"day")+".jpg";}
    /**
     * Landscape uses a fixed fraction of the width; portrait centres the scaled panel
     * horizontally.
     */
    float left(int w,int h,boolean viewer){return w>h?w*(viewer?.038f:.086f):(w-W*panelScale(w,h,viewer))*.5f;}
    /**
     * The panel is 476 units tall except while editing a plate, or in the viewer on the main settings
     * page, where it is the full 560. Desktop scale is further limited so a 476-unit panel fits in
     * 47% of the height.
     */
    int panelHeight(boolean viewer){return draft==null&&(!viewer||diagnostics||reports.page!=Reports.Page.NONE)?476:H;} float panelScale(int w,int h,boolean viewer){float s=scale(w,h);return viewer?s:Math.min(s,h*.47f/panelHeight(false));} static float panelTop(int w,int h,boolean viewer){return viewer?(h-scale(w,h)*H)*.5f:h*.15f;}
    /**
     * Shows the clock guide at most once ever; the persisted flag is set before returning true,
     * and nothing is shown while the panel is open.
     */
    boolean showGuide(){synchronized(this){if(guideSeen||open)return false;guideSeen=true;guide=true;prefs.edit().putBoolean("clockGuideSeen",true).apply();revision++;return true;}}
    void hideGuide(){synchronized(this){if(guide){guide=false;revision++;}}}
    /**
     * Clears every sub-view and starts the animation from the current reveal, so reversing
     * mid-animation continues smoothly.
     */
    void panel(boolean next){synchronized(this){hideGuide();reports.dismiss();open=next;dropdown=false;draft=null;diagnostics=false;start=reveal;began=SystemClock.uptimeMillis();revision++;}}
    /**
     * began == 0 means idle. Smoothstep easing runs over 350 ms; at 175 ms, p = 0.5 puts reveal
     * halfway. It returns true while more frames are needed.
     */
    boolean animate(long now){synchronized(this){if(began==0)return false;float p=Math.max(0,Math.min(1,(now-began)/350f));reveal=start+((open?1:0)-start)*p*p*(3-2*p);if(p==1)began=0;return p<1;}}
    /**
     * Slot 0 takes provinces, slot 1 letters, and later slots digits then letters.
     */
    String keys(){return cursor==0?PROVINCES:cursor==1?ABC:NUM+ABC;}
    /**
     * Cursor cells are 46 units wide from x = 26. Keys form 7 columns of 54 units from (21,182),
     * so a tap at (80,190) gives k = 1. Each key replaces the character at the cursor and advances
     * it to at most 7. In the bottom bar, x < 137 cancels; saving happens only once no space
     * remains in the draft.
     */
    private void edit(float x,float y){if(y<80){if(x>340)draft=null;}else if(y>=92&&y<155&&x>=26&&x<394)cursor=(int)((x-26)/46);else if(y>=182&&y<452&&x>=21&&x<399){int k=(int)((y-182)/54)*7+(int)((x-21)/54);String s=keys();if(k<s.length()){draft=draft.substring(0,cursor)+s.charAt(k)+draft.substring(cursor+1);cursor=Math.min(7,cursor+1);}}else if(y>=467&&y<535){if(x<137)draft=null;else if(draft.indexOf(' ')<0){plate=draft;draft=null;prefs.edit().putString("plate",plate).putString("lastNumber",plate).apply();}}}
    /**
     * Coordinates are already in panel units; a tap outside the current panel height closes it.
     */
    private void tap(float x,float y,boolean viewer){
        if(x<0||x>W||y<0||y>panelHeight(viewer)){panel(false);return;}
        // On a report page, the top-right closes it and the bottom bar splits into dismiss (left)
        // and action (right).
        if(reports.page!=Reports.Page.NONE){if(y<80&&x>333)reports.dismiss();else if(y>=365&&y<=441)if(x<154)reports.dismiss();else reports.action();return;}
        // When requests are allowed, refresh is below x = 138, authorize at or beyond 263, and
        // prepare between them; otherwise refresh is below 204 and prepare takes the rest.
        if(diagnostics){if(y<80)if(x>335)panel(false);else diagnostics=false;else if(y>=387&&y<=454)if(x<(state.canRequest?138:204))refresh.run();else if(state.canRequest&&x>=263)authorize.run();else reports.prepare();return;}
        // While a draft exists, every tap goes to the plate keyboard.
        if(draft!=null){edit(x,y);return;}Panel p=viewer?VIEWER:DESKTOP;
        // Any tap closes the dropdown; a tap inside its three 54-unit options picks a theme, e.g.
        // dy = 60 selects theme 1.
        if(dropdown){float dy=y-p.scene-23;if(x>125&&x<394&&dy>=0&&dy<162){theme=(int)(dy/54);prefs.edit().putInt("theme",theme).apply();}dropdown=false;}
        else if(y<70&&x>333)panel(false);
        else if(Math.abs(y-p.colors)<28&&x>24&&x<396){finish=(int)((x-24)/62);prefs.edit().putInt("finish",finish).apply();}
        else if(Math.abs(y-p.scene)<29)dropdown=true;
        else if(Math.abs(y-p.day)<29&&x>=126&&x<393){mode=(int)((x-126)/89);updateTime();prefs.edit().putInt("light",mode).apply();}
        else if(Math.abs(y-p.plate)<29&&x>126){if(x<260){plate="";prefs.edit().putString("plate","").apply();}else{draft=prefs.getString("lastNumber","        ");cursor=0;}}
        else if(y>=p.footer&&y<p.footer+p.row)reports.check();
        else if(y>=p.footer+p.row&&y<p.footer+p.row*2)diagnostics=true;
        else if(p.confirm.contains(x,y)){panel(false);if(viewer&&choose!=null)choose.run();}
    }
    /**
     * Before agreement, every event is consumed. A tap moving under 18 px is mapped into notice
     * space centred on (296,164), half of 592x328. Agreeing persists the flag and runs consent.
     */
    synchronized boolean touch(MotionEvent e,int w,int h,boolean viewer,boolean controlsVisible){int action=e.getActionMasked();float x=e.getX(),y=e.getY(),size=clockSize(w,h);if(!agreed){if(action==MotionEvent.ACTION_DOWN){x0=x;y0=y;}else if(action==MotionEvent.ACTION_UP&&Math.hypot(x-x0,y-y0)<18){float s=noticeScale(w,h,viewer);if(AGREE.contains(296+(x-w*.5f)/s,164+(y-h*.5f)/s)){prefs.edit().putBoolean("accepted",true).apply();agreed=true;revision++;consent.run();}}return true;}
        // Only ACTION_DOWN decides whether the gesture is claimed: a clock hit needs the panel
        // closed and no controls shown, inside a box scaled by clock size. Later events reuse that
        // decision.
        if(action==MotionEvent.ACTION_DOWN){x0=x;y0=y;clockDown=!open&&!controlsVisible&&x>=w*.032f&&x<w*.057f+size*4.3f&&y>clockTop(h)-size*.35f&&y<clockTop(h)+size*3.1f;consume=clockDown||open;if(!clockDown)clockTap=0;}
        // Unclaimed gestures return false so the event passes on.
        if(!consume)return false;
        // Two clock taps within 420 ms open the panel on settings; otherwise the tap time is
        // stored. Panel taps are converted from pixels to panel units before tap().
        if(action==MotionEvent.ACTION_UP&&Math.hypot(x-x0,y-y0)<18){if(clockDown){long time=e.getEventTime();if(clockTap!=0&&time-clockTap<420){panel(true);reports.settings();clockTap=0;}else clockTap=time;}else{float s=panelScale(w,h,viewer);tap((x-left(w,h,viewer))/s,(y-panelTop(w,h,viewer))/s,viewer);revision++;}}
        return true;
    }
}
