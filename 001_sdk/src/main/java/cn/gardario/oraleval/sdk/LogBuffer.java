/*
 * Sends every log call to Android's Log and, when buffering is on, also appends a timestamped line
 * to an in-memory text buffer that getString drains. Callers reach it through the static instance,
 * which setBufferEnabled replaces with a new object, so records buffered before a switch are no
 * longer reachable through instance.
 */
package cn.gardario.oraleval.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogBuffer {
	
	/**
	 * Starts with capacity 0, so by default nothing is buffered and only Android's Log receives
	 * messages.
	 */
	static LogBuffer instance=new LogBuffer(0);
	static synchronized void setBufferEnabled(boolean enabled){
		if (enabled){
			instance = new LogBuffer(102400);
		}else{
			instance = new LogBuffer(0);
		}
	}
	
	/**
	 * Serves both as the StringWriter's initial size and as the on/off switch checked in
	 * writeRecord; writeRecord itself never trims the buffer.
	 */
	private final int capacity;
	private StringWriter writer;
    private PrintWriter printWriter;
    
    public LogBuffer(int cap) {
    	this.capacity = cap;
        writer =new StringWriter(cap);
        printWriter =new PrintWriter(writer);
    }
    
    /**
     * Returns everything buffered since the last call, then replaces the writer pair with empty
     * ones of the same capacity, so each record is returned at most once.
     */
    public synchronized String getString(){
        printWriter.close();
        String retStr = writer.getBuffer().toString();
        i("LogBuffer", "to reset");
        writer = new StringWriter(capacity);
        printWriter = new PrintWriter(writer);
        return retStr;
    }
    
    private static DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
    /**
     * Record layout is time, type and tag, then the message and stack trace only when non-null,
     * each separated by a tab, and a newline at the end.
     */
    private synchronized void writeRecord(String type, String tag, Throwable tr, String msg){
    	if(capacity<=0)return;
        printWriter.print(dateFormat.format (new Date()));
        printWriter.print('\t');
        printWriter.print(type);
        printWriter.print('\t');
        printWriter.print(tag);
        if(msg != null){
        	printWriter.print('\t');
        	printWriter.print(msg);
        }
        if(tr!=null){
	        printWriter.print('\t');
        	tr.printStackTrace(printWriter);
        }
        printWriter.println();
    }
    

    
    
    /**
     * Each level method writes its record first and then returns whatever the matching
     * android.util.Log call returns.
     */
    public int d(String tag, String msg) {
        writeRecord("dbg", tag, null, msg);
        return Log.d(tag, msg);
    }
	
    public int d(String tag, String msg, Throwable tr) {
    	writeRecord("dbg", tag, tr, msg);
        return Log.d(tag, msg, tr);
    }
    public int e(String tag, String msg) {
        writeRecord("err", tag, null, msg);
        return Log.e(tag, msg);
    }
	
    public int e(String tag, String msg, Throwable tr) {
    	writeRecord("err", tag, tr, msg);
        return Log.e(tag, msg, tr);
    }
    
    public int i(String tag, String msg) {
    	writeRecord("inf", tag, null, msg);
        return Log.i(tag, msg);
    }
    public int i(String tag, String msg, Throwable tr) {
    	writeRecord("inf", tag, tr, msg);
        return Log.i(tag, msg, tr);
    }

    public int v(String tag, String msg, Throwable tr) {
    	writeRecord("veb", tag, tr, msg);
        return Log.v(tag, msg, tr);
    }
    
    public int v(String tag, String msg) {
    	writeRecord("veb", tag, null, msg);
        return Log.v(tag, msg);
    }
    
    
    public int w(String tag, Throwable tr) {
    	writeRecord("war", tag, tr, null);
        return Log.w(tag, tr);
    }
    
	public int w(String tag, String msg, Throwable tr) {
		writeRecord("war", tag, tr, msg);

		return Log.w(tag, msg, tr);
	}
    public int w(String tag, String msg) {
        writeRecord("war", tag, null, msg);
        return Log.w(tag, msg);
    }
    

}
