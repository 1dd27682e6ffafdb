/*
 * Holds one quiz item at a time and passes it from the loader thread to the game screen. The
 * producer calls set_data, set_message or set_data_is_not_ok; each waits while an earlier item is
 * unconsumed, then marks the slot ready and notifies. The consumer reads with get_bitmap, get_data
 * or get_message and frees the slot with disable_ready_flag, which wakes the producer. A consumer
 * that should not block calls setWaiting instead of wait_ready, and the listeners fire once the
 * slot is filled.
 */
package hotgame.gg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventObject;

public class DataResource {

    /**
     * newbitmap is what the producer last stored; bitmap catches up only when get_bitmap is
     * called.
     */
    private Bitmap bitmap, newbitmap;
    private String data[] = new String[6];
    private boolean is_ready_flag = false, is_ok_flag=false;
    private String message = "";
    private boolean is_message = false;
    private boolean is_waiting = false;

    private ArrayList<newGameLoadedListener> listeners =
            new ArrayList<newGameLoadedListener>();

    public void addNewGameLoadedListener(newGameLoadedListener toAdd) {
        listeners.add(toAdd);
    }

    public interface newGameLoadedListener {
        void onNewGameLoaded(newGameLoadedEvent e);
    }

    DataResource(Context context){
        bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_image_loaded1);
        newbitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_image_loaded1);
        // Blank strings rather than nulls, so get_data before the first set_data can still copy
        // each slot.
        for(int i=0; i < data.length; i++) data[i]=" ";
    }

    public void removeNewGameLoadedListener(newGameLoadedListener toRemove) {
        listeners.remove(toRemove);
    }

    public class newGameLoadedEvent extends EventObject {
        public newGameLoadedEvent(Object source) {super(source);}

        public String toString() {
            return this.getClass().getName()+ "[source = " +this.getSource()+ "]";
        }
    }

    interface newGameLoadedCallback {
        void callingBack();
    }

    public newGameLoadedListener[] getNewGameLoadedListeners() {
        return this.listeners.toArray(new newGameLoadedListener[0]);
    }

    // вызываем все зарегистрированные слушатели
    private void fireNewGameLoadedEvent() {
        newGameLoadedEvent nglEvent = new newGameLoadedEvent(this);

        for ( newGameLoadedListener nglIterator : this.listeners ) {
            // генерируем обратный вызов
            nglIterator.onNewGameLoaded(nglEvent);
        }
    }


    final String LOG_TAG = "DataResourceLogs";

    /**
     * Fires listeners only if the consumer asked via setWaiting; they run on the producer thread
     * (or in setWaiting, on the consumer's) while holding this object's lock.
     */
    private void setted(){
        Log.d(LOG_TAG,"setting is made");
        // is_waiting is cleared before firing, so each setWaiting call yields at most one event.
        if(is_waiting) {Log.d(LOG_TAG,"setting was waited");is_waiting=false; fireNewGameLoadedEvent();}
    }

    public synchronized boolean is_ready(){return is_ready_flag;}

    // Callers find the slot empty first; if the loader filled it since, the listeners fire at once.
    public synchronized void setWaiting(){is_waiting=true; if(is_ready_flag) setted();}
    public synchronized boolean isWaiting(){return is_waiting;}

    // ожидание готовности данных
    public synchronized boolean wait_ready(){
        // Interrupts are swallowed and the wait resumes, so this returns only once the slot is
        // ready and then always returns true.
        while (!is_ready_flag) try { wait(); } catch (InterruptedException e) { }
        return is_ready_flag;
    }



    public synchronized boolean set_message(Bitmap loaded_bitmap, String loaded_message, boolean is_ok){
        while (is_ready_flag) try { Log.d(LOG_TAG,"waiting while Setting message");wait(); } catch (InterruptedException e) { Log.d(LOG_TAG,"Interrupted setting message"); return false; }
        Log.d(LOG_TAG,"Setting message. message="+loaded_message);
        newbitmap=loaded_bitmap;
        // Leaves data untouched, so get_data after a message still returns the last question's
        // contents.
        message=loaded_message;
        is_message=true;
        is_ok_flag=is_ok;
        is_ready_flag =true;
        notify();
        setted();
        return true;
    }

    // задать данные
    public synchronized boolean set_data(Bitmap loaded_bitmap, String loaded_data[], boolean is_ok) {
        while (is_ready_flag) try { Log.d(LOG_TAG,"waiting while Setting data");wait(); } catch (InterruptedException e) { Log.d(LOG_TAG,"Interrupted setting data"); return false; }
        Log.d(LOG_TAG,"Setting data. data[4]="+loaded_data[4]);
        newbitmap=loaded_bitmap;
        // Requires loaded_data to hold at least six non-null strings.
        for(int i=0; i < data.length; i++)  data[i] = new String(loaded_data[i]);
        is_message=false;
        is_ok_flag=is_ok;
        is_ready_flag =true;
        notify();
        setted();
        return true;
    }

    // задать неготовность данных
    public synchronized void set_data_is_not_ok(){
        // As in set_data, an interrupt aborts the wait, so a stopped loader can end.
        while (is_ready_flag) try { Log.d(LOG_TAG,"waiting while Setting data is not ok"); wait(); } catch (InterruptedException e) { return; }
        Log.d(LOG_TAG,"Setting data is not ok");
        // Bitmap, data, message and is_message keep their previous values; only the ok flag and
        // readiness change.
        is_ok_flag=false;
        is_ready_flag =true;
        notify();
        setted();
    }

    // получить данные
    public synchronized Bitmap get_bitmap() {bitmap=newbitmap; return bitmap; }
    public synchronized String get_message() { return message; }
    public synchronized String[] get_data() {
        Log.d(LOG_TAG,"Returning data. data[4]="+data[4]);
        // Fresh copies, so the caller can change the returned array without touching the stored
        // slot.
        String d[] = new String[6];
        for(int i=0; i < data.length; i++)
            d[i] = new String(data[i]);
        return d;
    }

    // установить статус готовности
    public synchronized void disable_ready_flag(){
        is_ready_flag = false;
        Log.d(LOG_TAG,"disabling ready flag");
        // Wakes one thread waiting on this monitor, so a producer blocked in a set method can
        // store the next item.
        notify();
    }
    public synchronized void disable_ready_flag_no_notifying(){
        // Frees the slot without waking anyone; a producer already blocked in a set method stays
        // asleep until a later notify or an interrupt.
        is_ready_flag = false;
        Log.d(LOG_TAG,"disabling ready flag for start");
    }
    public synchronized boolean is_ok(){return is_ok_flag;}
    public synchronized void set_ok_flag(boolean ok){is_ok_flag=ok;}
    public synchronized boolean is_message(){return is_message;}

}
