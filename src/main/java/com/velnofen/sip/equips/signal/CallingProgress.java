/*
 * Tracks the progress of a call between a caller and a callee as a step counter, together with the
 * last status code, reason phrase and message. Notifies one listener on each change. Codes can be
 * mapped to target steps; nextStep moves forward only. Serialization stores the transient listener
 * through ObjectReminder.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.util.IDUtils;
import com.velnofen.sip.util.ObjectReminder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.sip.SipURI;

public class CallingProgress extends EventObject {
	protected final String caller;
	
	protected final String callee;
	
	/**
	 * The step at which the call counts as set up; getPercent divides by it, so it must be
	 * nonzero.
	 */
	protected final int initiateStep;
	
	protected final int totalSteps;
	
	protected int currentStep;
	
	protected int statusCode;
	
	protected String reasonPhrase;
		
	protected String message;
	
	protected String eventId;
	
	private transient CallingProgressListener listener;
	
	private boolean timeout;
	
	/**
	 * stepMap and messageMap are filled together by setNextStep, keyed by the same code.
	 */
	private Map stepMap = new HashMap();
	
	private Map messageMap = new HashMap();

	public CallingProgress(
		Object source, SipURI caller, SipURI callee, int initiateStep, int totalSteps) {
		
		super(source);
		this.caller = caller.toString();
		this.callee = callee.toString();
		this.initiateStep = initiateStep;
		this.totalSteps = totalSteps;
		this.eventId = createEventId();
	}
	

	/**
	 * The listener is written after the default fields as the value returned by
	 * ObjectReminder.push; readObject must read it back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(ObjectReminder.push(listener));
	}
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listener = (CallingProgressListener)ObjectReminder.pop((String)in.readObject());
	}

	public String getCallerURI() {
		return caller;
	}
	
	public String getCalleeURI() {
		return callee;
	}
	
	public int getTotalSteps() {
		return totalSteps;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getReasonPhrase() {
		return reasonPhrase;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public int getPercent() {
		// Example: step 3 of initiateStep 4 gives 75; step 6 gives 150, which is capped to 100.
		return Math.min(100, (currentStep*100)/initiateStep);
	}
	
	public boolean isInitiated() {
		return (currentStep >= initiateStep);
	}
	
	public boolean isOnline() {
		// True only exactly at initiateStep; later steps count as initiated but not as online.
		return (currentStep == initiateStep);
	}
	
	public boolean isDone() {
		return (currentStep >= totalSteps);
	}
	
	public String getEventId() {
		return eventId;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(
			"caller=[" + caller + "], " +
			"callee=[" + callee + "], " +
			"step=[" + currentStep + "/" + totalSteps + "], " +
			"status=[" + statusCode + "], " +
			"reason=[" + reasonPhrase + "], " +
			"message=[" + message + "]");
		return sb.toString();
	}
	

	void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}
	
	void setMessage(String message) {
		this.message = message;
	}
	
	void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}
	
	
	public void setListener(CallingProgressListener listener) {
		this.listener = listener;
	}
	
	void removeListener() {
		this.listener = null;
	}
	
	/**
	 * Catches and prints any Throwable from the listener, so that a failing listener cannot break
	 * the caller.
	 */
	void fireEvent() {
		if (listener == null)
			return;
		try {
			listener.statusChanged(this);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void fireEvent(int currentStep,
						  int statusCode,
						  String reasonPhrase,
						  String message) {
		setCurrentStep(currentStep);
		// Only status codes from 100 through 698 are stored; any other value keeps the previous
		// code. A null reason or message also keeps the previous value.
		if (statusCode >= 100 && statusCode < 699) {
			setStatusCode(statusCode);
		}
		if (reasonPhrase != null) {
			setReasonPhrase(reasonPhrase);
		}
		if (message != null) {
			setMessage(message);
		}
		fireEvent();
	}
	
	void fireEvent(int currentStep, String message) {
		setCurrentStep(currentStep);
		setMessage(message);
		fireEvent();
	}


	void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
	
	boolean isTimeout() {
		return timeout;
	}
	
	void setNextStep(String code, int step, String message) {
		stepMap.put(code, new Integer(step));
		messageMap.put(code, message);
	}
	
	int getNextStep(String code) {
		Integer istep = (Integer)stepMap.get(code);
		if (istep != null) return istep.intValue();
		return -1;
	}
	
	String getNextMessage(String code) {
		return (String)messageMap.get(code);
	}

	/**
	 * Example: at step 2, a code mapped to step 3 sets step 3 and its message and returns true. A
	 * code mapped to step 2 or lower, or an unmapped code (-1), changes nothing and returns false.
	 */
	boolean nextStep(String code) {
		int curr = getCurrentStep();
		int next = getNextStep(code);
		if (next > curr) {
			setCurrentStep(next);
			setMessage(getNextMessage(code));
			return true;
		}
		return false;
	}
	
	String createEventId() {
		return IDUtils.createUUID().toString();
	}
}
