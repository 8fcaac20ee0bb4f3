/*
 * Keeps reminders in one SQLite table behind a single process-wide instance. Every data method
 * runs under LOCK, so fire, complete and snooze can read a row, change it and write it back
 * without interleaving. Item mirrors a row field for field and asks ReminderTime for its next
 * occurrence. The fire, complete and snooze methods take the exact occurrence the caller saw and
 * return null when it no longer matches, so stale or repeated actions change nothing.
 */
package ru.dorrovex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

final class ReminderStore extends SQLiteOpenHelper {
    private static ReminderStore singleton;
    /**
     * Shared monitor for all reads and writes. The compound methods call find and save while
     * already holding it, which works because synchronized is reentrant.
     */
    static final Object LOCK = new Object();
    /**
     * Defaults describe a new reminder: mask 31 sets bits 0–4, Monday to Friday in ReminderTime's
     * weekday mask, and the zone is the device zone at creation.
     */
    static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, created, next, lastFire, lastDone;
        String title = "", anchor = "", zone = TimeZone.getDefault().getID();
        int rule = 0, mask = 31, interval = 1;
        boolean floating = true, window = true, signal = false, quiet = false, enabled = true, done = false, snoozed=false;
        /**
         * Field-by-field copy; a new field must also be added here, in row and in save.
         */
        Item copy(){Item item=new Item();item.id=id;item.created=created;item.next=next;item.lastFire=lastFire;item.lastDone=lastDone;item.title=title;item.anchor=anchor;item.zone=zone;item.rule=rule;item.mask=mask;item.interval=interval;item.floating=floating;item.window=window;item.signal=signal;item.quiet=quiet;item.enabled=enabled;item.done=done;item.snoozed=snoozed;return item;}
        /**
         * Passes the current device zone, so a floating reminder follows the device when it
         * changes zone.
         */
        long after(long from){return ReminderTime.next(anchor, zone, floating, rule, mask, interval, from, TimeZone.getDefault().getID());}
    }

    /**
     * Holds the application context, so the shared instance keeps no activity alive.
     */
    static synchronized ReminderStore get(Context c) {
        if (singleton == null) singleton = new ReminderStore(c.getApplicationContext());
        return singleton;
    }
    private ReminderStore(Context c) { super(c, "personal-reminders.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reminders(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,anchor TEXT NOT NULL,zone TEXT NOT NULL,floating INTEGER NOT NULL,rule INTEGER NOT NULL,mask INTEGER NOT NULL,interval_days INTEGER NOT NULL,window INTEGER NOT NULL,signal INTEGER NOT NULL,quiet INTEGER NOT NULL,enabled INTEGER NOT NULL,done INTEGER NOT NULL,created INTEGER NOT NULL,next INTEGER NOT NULL,last_fire INTEGER NOT NULL,last_done INTEGER NOT NULL,snoozed INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX reminders_next ON reminders(enabled,next)");
    }
    /**
     * No migration exists, so opening with a different schema version throws instead of upgrading.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { throw new IllegalStateException("Unsupported database upgrade"); }

    /**
     * Column indexes follow the CREATE TABLE order, because every query uses SELECT *.
     */
    private Item row(Cursor c) { Item x=new Item(); x.id=c.getLong(0); x.title=c.getString(1); x.anchor=c.getString(2); x.zone=c.getString(3); x.floating=c.getInt(4)!=0; x.rule=c.getInt(5); x.mask=c.getInt(6); x.interval=c.getInt(7); x.window=c.getInt(8)!=0; x.signal=c.getInt(9)!=0; x.quiet=c.getInt(10)!=0; x.enabled=c.getInt(11)!=0; x.done=c.getInt(12)!=0; x.created=c.getLong(13); x.next=c.getLong(14); x.lastFire=c.getLong(15); x.lastDone=c.getLong(16); x.snoozed=c.getInt(17)!=0; return x; }
    /**
     * Rows with next=0, which have nothing pending, sort last; the rest sort soonest first, with
     * newer rows first on ties.
     */
    ArrayList<Item> all(){synchronized(LOCK){ArrayList<Item>r=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM reminders ORDER BY CASE WHEN next=0 THEN 1 ELSE 0 END,next,created DESC LIMIT 5000",null)){while(c.moveToNext())r.add(row(c));}return r;}}
    Item find(long id){synchronized(LOCK){try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM reminders WHERE id=?",new String[]{""+id})){return c.moveToFirst()?row(c):null;}}}
    /**
     * An id of 0 means a new row: the insert id is written back into x. Because all() stops at
     * 5000 rows, a size of 5000 means the table is full. An update that touches anything other
     * than exactly one row means the reminder was deleted meanwhile.
     */
    long save(Item x){synchronized(LOCK){ContentValues v=new ContentValues();v.put("title",x.title);v.put("anchor",x.anchor);v.put("zone",x.zone);v.put("floating",x.floating);v.put("rule",x.rule);v.put("mask",x.mask);v.put("interval_days",x.interval);v.put("window",x.window);v.put("signal",x.signal);v.put("quiet",x.quiet);v.put("enabled",x.enabled);v.put("done",x.done);v.put("created",x.created);v.put("next",x.next);v.put("last_fire",x.lastFire);v.put("last_done",x.lastDone);v.put("snoozed",x.snoozed);if(x.id==0){if(all().size()>=5000)throw new IllegalStateException("Слишком много напоминаний");x.id=getWritableDatabase().insertOrThrow("reminders",null,v);}else if(getWritableDatabase().update("reminders",v,"id=?",new String[]{""+x.id})!=1)throw new IllegalStateException("Напоминание уже удалено");return x.id;}}
    void delete(long id){synchronized(LOCK){getWritableDatabase().delete("reminders","id=?",new String[]{""+id});}}

    // Fires only the exact scheduled occurrence, allowing it to be up to 1.5 s early; the next one
    // is counted from the due time, so an early alarm does not bring the same occurrence back
    Item fire(long id,long exactDue,long now){synchronized(LOCK){Item x=find(id); if(x==null||!x.enabled||x.done||x.next!=exactDue||exactDue<=0||exactDue>now+1500)return null;x.lastFire=exactDue;x.snoozed=false;x.next=x.rule==0?0:x.after(Math.max(now,exactDue));save(x);return x;}}
    /**
     * exactOccurrence 0 skips the match check. If the reminder fired since its last completion,
     * the next occurrence is counted from now. Otherwise it is counted from the pending one: a
     * daily 09:00 reminder completed at 20:00 before it fires skips tomorrow's 09:00, because
     * after() returns only times strictly later than its argument.
     */
    Item complete(long id,long exactOccurrence){synchronized(LOCK){Item x=find(id); if(x==null||(exactOccurrence>0&&(x.lastFire!=exactOccurrence||exactOccurrence<=x.lastDone)))return null;long now=System.currentTimeMillis(),anchor=x.lastFire>x.lastDone?now:Math.max(now,x.next);x.lastDone=now;x.snoozed=false;if(x.rule==0){x.done=true;x.enabled=false;x.next=0;}else{x.done=false;x.enabled=true;x.next=x.after(anchor);}save(x);return x;}}
    /**
     * The long literal keeps minutes×60 000 from overflowing an int. The recurrence rule is
     * untouched, and fire later counts the next occurrence from the snoozed time.
     */
    Item snooze(long id,long exactOccurrence,int minutes){synchronized(LOCK){Item x=find(id); if(x==null||x.done||(exactOccurrence>0&&(x.lastFire!=exactOccurrence||exactOccurrence<=x.lastDone)))return null;x.next=System.currentTimeMillis()+minutes*60_000L;x.enabled=true;x.snoozed=true;save(x);return x;}}
}
