/*
 * Runs third-party call control on top of the B2BUA servlet: makeCall picks a flow type, reserves
 * a slot against maxThreads and starts a CallFlow1 or CallFlow4 thread. That thread sends INVITEs
 * to the callee and to the caller, trades their SDP between the two legs and then joins the two
 * sessions. Each flow creates its own application session and stores a CallingProgress under
 * "lock". The servlet's response handlers find it there, advance its step, store each final
 * response under the attribute named by "direction", and wake the waiting flow thread. Once a flow
 * reaches its last step it marks the session active, which makes sessionExpired extend the
 * session's life; a 200 to BYE is timestamped so the session can later be allowed to expire.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.SipConstants;
import com.velnofen.sip.equips.location.LocationFacade;
import com.velnofen.sip.equips.util.SdpMessage;
import com.velnofen.sip.util.StringManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

import org.apache.log4j.Logger;

/**
 * This class implements a Call Control (3PCC) Server in a Back to Back User Agent.
 */
public class CallControlServlet
    extends B2BUAServlet
    implements SipApplicationSessionListener, CallControlConstants, SipConstants
{
    private static final Logger logger       = Logger.getLogger( CallControlServlet.class );
    /**
     * Message bundle used for both log lines and the progress messages handed to CallingProgress.
     */
    private static final StringManager sm = StringManager.getManager( CallControlServlet.class );
    
    /**
     * Used by both makeCall overloads when no flow type is given; 4 selects CallFlow4 running in
     * mode 4.
     */
    private static final int DEFAULT_FLOW = 4;
    /**
     * In seconds; each flow constructor multiplies it by 1000, so 120 becomes a 120,000 ms wait
     * per leg.
     */
    private static final int DEFAULT_TIMEOUT = 120;
    /**
     * 10 days in ms: 10 * 24 * 3600 * 1000 = 864,000,000, which still fits in int.
     */
    private static final long MAX_ACTIVE_SESSION = 10 * 24 * 3600 * 1000;
    /**
     * 5 * 60 * 1000 = 300,000 ms: how long after a 200 to BYE an active session keeps being
     * renewed.
     */
    private static final long MAX_BYE_DELAY = 5 * 60 * 1000;
    /**
     * Passed to SipApplicationSession.setExpires, which takes minutes, so each veto extends the
     * session by 15 minutes.
     */
    private static final int DELTA_MINUTES = 15;
    
    /**
     * Shared by all instances through getOriginID, which wraps it below 100000.
     */
    private static long originID = 0;
    /**
     * From the "use-contact" init parameter; when true, every outgoing INVITE and ACK gets its
     * Request-URI replaced by the entity's contact URI.
     */
    private boolean useContact = false;
    /**
     * Location facade used by getContactURI to map an address-of-record to registered contacts.
     */
    private LocationFacade location;

    /**
     * Upper bound on flow threads running at once; enforced by incrementThreads, overridable by
     * the "max-threads" init parameter or setMaxThreads.
     */
    private int maxThreads = 200;
    /**
     * Running flow count; read and written only while holding threadCount.
     */
    private int currentThreads = 0;
    /**
     * Monitor object guarding currentThreads, kept separate so counting never contends with the
     * servlet's own monitor.
     */
    private Object threadCount = new Object();
    
    /**
     * Container callback; only logs the new application session.
     */
    public void sessionCreated(SipApplicationSessionEvent ev)
    {
        SipApplicationSession appSession = ev.getApplicationSession();
        logger.debug("sessionCreated: appSession=[" + appSession.getId() + "]");
    }

    /**
     * Container callback; only logs the destroyed application session.
     */
    public void sessionDestroyed(SipApplicationSessionEvent ev)
    {
        SipApplicationSession appSession = ev.getApplicationSession();
        logger.debug("sessionDestroyed: appSession=[" + appSession.getId() + "]");
    }

    /**
     * Decides whether an expiring application session may go: only sessions marked
     * "3pcc.active.session" by a completed flow can be vetoed, and even those are released after
     * 10 days idle or 5 minutes after a 200 to BYE.
     */
    public void sessionExpired(SipApplicationSessionEvent ev)
    {
        SipApplicationSession appSession = ev.getApplicationSession();
        logger.debug("sessionExpired: appSession=[" + appSession.getId() + "]");
        
        String active = (String) appSession.getAttribute("3pcc.active.session");
        // The null check is redundant with equals but keeps sessions that never reached the
        // established step out of the veto path.
        if (active != null && "true".equals(active))
        {
            // This session was created for an active connection. If very long
            // time passed since it was last accessed, we simply allow it to expire.
            long last = appSession.getLastAccessedTime();
            long now = System.currentTimeMillis();
            // Example: last access 11 days ago gives 950,400,000 ms, above 864,000,000, so
            // expiration goes ahead.
            if (now - last > MAX_ACTIVE_SESSION)
            {
                logger.debug("sessionExpired: too long active session. allow expiration");
                return;
            }

            // A session that received 200 to BYE is allowed to expire once
            // enough time has passed since then.
            Long lbye = (Long) appSession.getAttribute("200/bye.time");
            // Example: the 200 to BYE arrived 6 minutes ago, 360,000 ms > 300,000, so the session
            // may expire; at 4 minutes it would still be vetoed below.
            if (lbye != null && now - lbye > MAX_BYE_DELAY)
            {
                logger.debug("sessionExpired: enough time has passed after 200/BYE received. allow expiration.");
                return;
            }
            
            // for active sessions (except above), veto this expiration since
            // this session is still in use.
            logger.debug("sessionExpired: this session is still in use. veto expiration");
            // Calling setExpires from within the expiration callback is what vetoes it; the
            // container asks again after another 15 minutes.
            appSession.setExpires(DELTA_MINUTES);
            return;
        }

        // non-active session: allow expiration.
        logger.debug("sessionExpired: non-active session. allow expiration");
    }

    /**
     * Returns 1, 2, ... 99999, then 0, then 1 again: 99999 + 1 = 100000, and 100000 % 100000 = 0.
     */
    private static long getOriginID()
    {
        originID++;
        originID = originID % 100000;
        return originID;
    }

    /**
     * Overrides super.
     */
    public void init()
        throws ServletException
    {
        // super.init() runs first so that getLocation and the rest of the base servlet's setup are
        // available below.
        super.init();
        logger.info(">>> [init]");
        try
        {
            // Boolean.valueOf yields false for a missing parameter or any text other than "true"
            // in any case.
            useContact = Boolean.valueOf(getInitParameter("use-contact")).booleanValue();
            logger.info("use-contact=[" + useContact + "]");
            try
            {
                // A missing or non-numeric value makes parseInt throw; the empty catch keeps the
                // default of 200.
                maxThreads = Integer.parseInt(getInitParameter("max-threads"));
            }
            catch (Exception ex) {}
            logger.info("max-threads=[" + maxThreads + "]");
            // Stored once here; getContactURI depends on init having run first.
            location = getLocation();
        }
        finally
        {
            logger.info("<<< [init]");
        }
    }
    
    /**
     * Returns the URI of the first contact the location facade holds for uri, or null when there
     * is none.
     */
    protected SipURI getContactURI(SipURI uri)
    {
        List contactList = location.getContacts(uri, null);
        if (contactList == null || contactList.size() == 0)
        {
            logger.debug("getContactURI(" + uri + ")=[null]");
            return null;
        }
        // Only the first entry is used; a contact whose URI is not a SipURI makes this cast throw
        // ClassCastException.
        SipURI curi = (SipURI) ((Address) contactList.get(0)).getURI();
        logger.debug("getContactURI(" + uri + ")=[" + curi + "]");
        return curi;
    }

    /**
     * Resolves the request's To address to its first registered contact via getContactURI; null
     * means no contact is known.
     */
    public SipURI resolveSipURI(SipServletRequest req)
    {
        logger.info(">>> [resolveSipURI]");
        try
        {
            SipURI uri = (SipURI) req.getTo().getURI();
            logger.debug("to.uri=[" + uri + "]");
            return getContactURI(uri);
        }
        finally
        {
            logger.info("<<< [resolveSipURI]");
        }
    }
    
    /**
     * Generic entry point that takes its arguments from request attributes and hands back results
     * the same way, so callers without the typed API can start a flow.
     */
    public void makeCall(ServletRequest request, ServletResponse response)
    {
        logger.info(">>> [makeCall]");
        try
        {
            // Absent attributes fall back to flow 4 and 120 seconds; present ones must be Integer
            // or the cast throws.
            int flow = DEFAULT_FLOW;
            Integer iflow = (Integer) request.getAttribute(RATTR_3PCC_FLOW);
            if (iflow != null)
                flow = iflow.intValue();
            int timeout = DEFAULT_TIMEOUT;
            Integer itimeout = (Integer) request.getAttribute(RATTR_3PCC_TIMEOUT);
            if (itimeout != null)
                timeout = itimeout.intValue();
            CallingEntity caller = (CallingEntity) request.getAttribute(RATTR_3PCC_CALLER);
            CallingEntity callee = (CallingEntity) request.getAttribute(RATTR_3PCC_CALLEE);
            CallingProgressListener listener = (CallingProgressListener) request.getAttribute(RATTR_3PCC_MONITOR);
            CallingProgressHandler handler = makeCall(flow, timeout, caller, callee, listener);
            // The handler lets the caller later cancel or terminate the flow it started.
            request.setAttribute("invoke.result", handler);
        }
        catch (ServletParseException ex)
        {
            // Checked failures are stored for the caller; runtime exceptions such as the
            // IllegalArgumentException for a bad flow type propagate out of this method.
            request.setAttribute("invoke.exception", ex);
        }
        catch (SignalingException ex)
        {
            request.setAttribute("invoke.exception", ex);
        }
        finally
        {
            logger.info("<<< [makeCall]");
        }
    }
    
    /**
     * Convenience overload using flow 4 and a 120 second timeout per leg.
     */
    public CallingProgressHandler makeCall(
            CallingEntity caller, CallingEntity callee,
            CallingProgressListener listener)
        throws ServletParseException, SignalingException
    {
        return makeCall(DEFAULT_FLOW, DEFAULT_TIMEOUT, caller, callee, listener);
    }
    
    /**
     * Builds the flow object, reserves a thread slot and starts the thread, returning it as the
     * handler; signaling then continues asynchronously in run().
     */
    public CallingProgressHandler makeCall(
            int flowType, int timeout,
            CallingEntity caller, CallingEntity callee,
            CallingProgressListener listener)
        throws ServletParseException, SignalingException
    {
        logger.info(">>> [makeCall]");
        // Reads caller.uri and callee.uri, so a null caller or callee fails here with
        // NullPointerException before any flow is built.
        String msg = sm.getString("3pcc.make-call.start.args3", new Integer(flowType),
                caller.uri.toString(), callee.uri.toString());
        logger.debug("caller.contact=[" + caller.contact + "]");
        logger.debug("callee.contact=[" + callee.contact + "]");
        logger.info(msg);
        log(msg);
        try
        {
            CallingProgressHandler handler = null;
            // Flows 3 and 4 share CallFlow4, which branches internally on the number; 2 and any
            // other value are refused.
            switch (flowType)
            {
            // incrementThreads runs after construction and before start, so a refused slot throws
            // SignalingException and the thread never starts.
            case 1:
                CallFlow1 flow1 = new CallFlow1(this, caller, callee, listener, timeout);
                incrementThreads();
                flow1.start();
                handler = flow1;
                break;
            case 3:
                CallFlow4 flow3 = new CallFlow4(this, 3, caller, callee, listener, timeout);
                incrementThreads();
                flow3.start();
                handler = flow3;
                break;
            case 4:
                CallFlow4 flow4 = new CallFlow4(this, 4, caller, callee, listener, timeout);
                incrementThreads();
                flow4.start();
                handler = flow4;
                break;
            // Thrown inside the try, so it is logged below and rethrown as a RuntimeException.
            default:
                throw new IllegalArgumentException("makeCall: flowType must be 1, 3 or 4");
            }
            return handler;
        }
        catch (Exception ex)
        {
            String emsg = sm.getString("3pcc.make-call.error.args0");
            logger.info(emsg, ex);
            log(emsg, ex);

            // The known exception types are rethrown unchanged after logging, so callers see the
            // original type and sub-code.
            if (ex instanceof ServletParseException)
                throw (ServletParseException) ex;
            if (ex instanceof SignalingException)
                throw (SignalingException) ex;
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            
            // Only reached for a checked exception other than the two declared ones; the caller
            // then gets no handler.
            return null;
        }
        finally
        {
            logger.info("<<< [makeCall]");
        }
    }

    /**
     * Takes effect for later incrementThreads calls; flows already running are not affected.
     */
    public void setMaxThreads(int maxThreads)
    {
        this.maxThreads = maxThreads;
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    /**
     * Reserves one slot for a new flow; each reservation is released by decrementThreads in the
     * flow's run() finally block.
     */
    private void incrementThreads()
        throws SignalingException
    {
        synchronized (threadCount)
        {
            // At the limit, a new flow is refused with SignalingException sub-code
            // TOO_MANY_3PCC_REQUESTS, carrying the limit as text.
            if (currentThreads >= maxThreads)
                throw new SignalingException(maxThreads + "", SignalingException.TOO_MANY_3PCC_REQUESTS);
            // Example: with maxThreads 200 and 199 running, this makes 200; the next call sees 200
            // >= 200 and is refused.
            currentThreads++;
        }
    }

    /**
     * Releases a slot when a flow thread ends, whatever way it ended.
     */
    private void decrementThreads()
    {
        synchronized (threadCount)
        {
            currentThreads--;
            // Clamped so that an extra release cannot push the count below zero and allow more
            // than maxThreads later.
            if (currentThreads < 0)
                currentThreads = 0;
        }
    }
    
    /**
     * Handles a BYE from either party of a 3PCC call: after the base handling, it redirects the
     * session's progress so that responses to the BYE drive steps 20 and 21.
     */
    protected void doBye(SipServletRequest req)
        throws IOException, ServletException
    {
        logger.info(">>> [doBye]: req=[" + getShortInfo(req) + "]");
        try
        {
            // Base handling runs before the lock lookup, so it also applies to BYEs this servlet
            // does not know.
            super.doBye(req);
            SipSession session = req.getSession();
            SipApplicationSession appSession = session.getApplicationSession();
            CallingProgress lock = (CallingProgress) appSession.getAttribute("lock");
            // No CallingProgress means the dialog was not created by a flow here; the answer is
            // 404 Not Found.
            if (lock == null)
            {
                logger.info("doBye: unknown session. req=[" + req + "]");
                try
                {
                    req.createResponse(SipServletResponse.SC_NOT_FOUND).send();
                }
                catch (Exception ex)
                {
                    logger.info("doBye: failed to send 404 response");
                }
                return;
            }

            // A lock that is not online is left untouched and no response is sent from here.
            if (lock.isOnline() == false)
            {
                logger.info("doBye: unexpected progress status. lock=[" + lock + "]");
                return;
            }
            
            // Re-targets the response keys used by updateStatus: 100 and other 1xx responses to
            // the BYE go to step 20, a 2xx to step 21.
            lock.setNextStep("100", 20, sm.getString("3pcc.msg.bye.1xx.args0"));
            lock.setNextStep("1xx", 20, sm.getString("3pcc.msg.bye.1xx.args0"));
            lock.setNextStep("2xx", 21, sm.getString("3pcc.msg.bye.2xx.args0"));
            
            String msg = sm.getString("3pcc.make-call.done.args2", lock.caller, lock.callee);
            logger.info(msg);
            log(msg);
        }
        finally
        {
            logger.info("<<< [doBye]");
        }
    }
    
    /**
     * Provisional responses advance the progress but do not store the response or wake the waiting
     * flow thread.
     */
    protected void doProvisionalResponse(SipServletResponse res)
        throws IOException, ServletException
    {
        logger.info(">>> [doProvisionalResponse]");
        try
        {
            // Runs before the base handler, so the progress already reflects this response when it
            // is relayed.
            updateStatus(res, false);
            super.doProvisionalResponse(res);
        }
        finally
        {
            logger.info("<<< [doProvisionalResponse]");
        }
    }
    
    /**
     * Final 2xx: advances progress, wakes the flow thread, and for BYE records when the call
     * ended.
     */
    protected void doSuccessResponse(SipServletResponse res)
        throws IOException, ServletException
    {
        logger.info(">>> [doSuccessResponse]");
        try
        {
            updateStatus(res, true);
            super.doSuccessResponse(res);
            
            // The timestamp is what sessionExpired compares with MAX_BYE_DELAY; any 2xx to a BYE
            // sets it.
            if ("BYE".equals(res.getMethod()))
                res.getApplicationSession().setAttribute("200/bye.time", new Long(System.currentTimeMillis()));
        }
        finally
        {
            logger.info("<<< [doSuccessResponse]");
        }
    }
    
    /**
     * 3xx is final, so it advances the flow through the "3xx" key, which the flows map to step
     * 999.
     */
    protected void doRedirectResponse(SipServletResponse res)
        throws IOException, ServletException
    {
        logger.info(">>> [doRedirectResponse]");
        try
        {
            updateStatus(res, true);
            super.doRedirectResponse(res);
        }
        finally
        {
            logger.info("<<< [doRedirectResponse]");
        }
    }
    
    /**
     * 4xx and above are final; the flows map their keys to step 999 and treat the status as
     * failure.
     */
    protected void doErrorResponse(SipServletResponse res)
        throws IOException, ServletException
    {
        logger.info(">>> [doErrorResponse]");
        try
        {
            updateStatus(res, true);
            super.doErrorResponse(res);
        }
        finally
        {
            logger.info("<<< [doErrorResponse]");
        }
    }

    /**
     * Feeds a response into the session's CallingProgress: picks a key from the status class,
     * advances the step, and for a final response that moved the step, publishes it and wakes the
     * flow thread.
     */
    private void updateStatus(SipServletResponse res, boolean finalResponse)
    {
        logger.info(">>> [updateStatus]: res=[" + getShortInfo(res) + "]");
        try
        {
            SipSession session = res.getSession();
            SipApplicationSession appSession = session.getApplicationSession();
            CallingProgress lock = (CallingProgress) appSession.getAttribute("lock");
            if (lock == null)
                return;
            // Once the progress is done, later responses, including stray retransmissions, leave
            // it unchanged.
            if (lock.isDone())
                return;

            int status = res.getStatus();
            // Example: 486 / 100 = 4 gives key "4xx"; 183 gives 1 and key "1xx"; exactly 100 gets
            // its own key "100".
            int category = status / 100;
            lock.setStatusCode(status);
            lock.setReasonPhrase(res.getReasonPhrase());
            boolean stepped = false;
            switch (category)
            {
            case 1:
                if (status == 100)
                    stepped = lock.nextStep("100");
                else
                    stepped = lock.nextStep("1xx");
                break;
            case 2:
                stepped = lock.nextStep("2xx");
                break;
            case 3:
                stepped = lock.nextStep("3xx");
                break;
            case 4:
                stepped = lock.nextStep("4xx");
                break;
            case 5:
                stepped = lock.nextStep("5xx");
                break;
            // Status 600 to 699 lands here, as does any class other than 1 to 5.
            default:
                stepped = lock.nextStep("6xx");
                break;
            }
            // A response is only published if nextStep accepted it, so a key with no step set for
            // the current stage wakes nobody.
            if (finalResponse && stepped)
            {
                String direction = (String) appSession.getAttribute("direction");
                // The flow sets "direction" to "dir.callee" or "dir.caller" before each INVITE,
                // and reads the response back from that same attribute after it wakes.
                appSession.setAttribute(direction, res);
                // Clearing the timeout flag and notifying under the lock pairs with the flow's
                // check-then-wait; if the response arrives before the flow starts waiting, the
                // flag is already false and the flow skips the wait.
                synchronized (lock)
                {
                    lock.setTimeout(false);
                    lock.fireEvent();
                    lock.notifyAll();
                }
            }
        }
        finally
        {
            logger.info("<<< [updateStatus]");
        }
    }
    
    /**
     * Runs 3PCC flow 3 or 4 on its own thread: an INVITE to the callee, an offerless INVITE to the
     * caller, a re-INVITE to the callee carrying the caller's offer, then ACKs to both, reaching
     * step 12. In flow 4 the first INVITE carries an SDP built from the caller's contact host; in
     * flow 3 it carries none and the callee's answer is ACKed with every connection address set to
     * 0.0.0.0. The user thread can cancel the flow while it is at step 6 or earlier, or terminate
     * it once established.
     */
    private static class CallFlow4
        extends Thread
        implements CallingProgressHandler
    {
        private int flow = 4;
        /**
         * Boxed copy of flow for the message arguments in run().
         */
        private Integer iflow;
        private SipApplicationSession appSession;
        /**
         * The caller and callee SIP sessions, filled only when the call is established.
         */
        private SipSession[] sessions;
        private CallingEntity caller;
        private CallingEntity callee;
        private CallingProgress lock;
        /**
         * Set by cancel() on the user's thread and read by run() via isCanceled after each wait.
         */
        private boolean canceled = false;
        /**
         * Milliseconds to wait for each final response.
         */
        private long timeout;
        /**
         * The INVITE whose final response run() is waiting for, or null between legs; cancel()
         * sends CANCEL for it.
         */
        private SipServletRequest waitingReq;
        private final CallControlServlet servlet;
        
        /**
         * Creates a dedicated application session holding the CallingProgress, so that responses
         * on either leg reach this flow through updateStatus.
         */
        private CallFlow4(
                CallControlServlet servlet,
                int flow,
                CallingEntity caller,
                CallingEntity callee,
                CallingProgressListener listener,
                int itimeout)
            throws ServletParseException
        {
            this.servlet = servlet;
            this.flow = flow;
            iflow = new Integer(flow);
            this.caller = caller;
            this.callee = callee;
            // Seconds to milliseconds, computed in long: 120 gives 120,000.
            this.timeout = itimeout * 1000L;
            // The progress spans steps 0 to 12 for this flow; 999 below is the common failure
            // step.
            lock = new CallingProgress(servlet, caller.uri, callee.uri, 12, 21);
            lock.setListener(listener);
            appSession = servlet.getSipFactory().createApplicationSession();
            // "lock" is the key updateStatus and doBye look up; "info.callee" is stored for other
            // readers of the session.
            appSession.setAttribute("lock", lock);
            appSession.setAttribute("info.callee", callee);
            // Step 0 is announced to the listener before the thread starts, so a listener sees the
            // start even if start() is never called.
            lock.setCurrentStep(0);
            lock.setMessage(sm.getString("3pcc.msg.start.args2", callee.getDisplay(), callee.uri.toString()));
            lock.fireEvent();
            
            // Every failure key leads to step 999, so any 3xx to 6xx final response, a cancel, a
            // timeout or an error ends the progress there.
            lock.setNextStep("3xx", 999, sm.getString("3pcc.msg.final.3xx.args1", callee.getDisplay()));
            lock.setNextStep("4xx", 999, sm.getString("3pcc.msg.final.4xx.args1", callee.getDisplay()));
            lock.setNextStep("5xx", 999, sm.getString("3pcc.msg.final.5xx.args1", callee.getDisplay()));
            lock.setNextStep("6xx", 999, sm.getString("3pcc.msg.final.6xx.args1", callee.getDisplay()));
            lock.setNextStep("cancel", 999, sm.getString("3pcc.msg.final.cancel.args1", callee.getDisplay()));
            lock.setNextStep("timeout", 999, sm.getString("3pcc.msg.final.timeout.args1", callee.getDisplay()));
            lock.setNextStep("error", 999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
        }

        /**
         * Allowed only while an INVITE is outstanding at step 6 or earlier; it marks the flow
         * canceled and sends CANCEL on the pending request.
         */
        public void cancel()
            throws IllegalStateException
        {
            // Past step 6 the caller leg has answered and the re-INVITE stage has begun, so
            // cancellation is refused.
            if (lock.getCurrentStep() > 6)
            {
                logger.info(sm.getString("3pcc.cancel.reject.args1", "" + lock.getCurrentStep()));
                throw new IllegalStateException("Call has already been established");
            }
            logger.info(sm.getString("3pcc.cancel.ok.args0"));
            canceled = true;
            // sendCancel(waitingReq) ends by throwing SignalingException, so this call returns to
            // the user by exception even when the CANCEL was sent.
            if (waitingReq != null)
            {
                sendCancel(waitingReq);
            }
            else
            {
                // Reached when no INVITE is pending, for example between two legs; canceled is
                // still set and run() sees it after its next wait.
                throw new IllegalStateException("Invalid cancel target.");
            }
        }
        
        public void terminate()
            throws IllegalStateException
        {
            // Only an established call (step 12) can be terminated; sessions is assigned only on
            // that path. BYE failures are logged and not thrown.
            if (lock.getCurrentStep() != 12)
            {
                logger.info(sm.getString("3pcc.cancel.reject.args1", "" + lock.getCurrentStep()));
                throw new IllegalStateException("Call is not established yet, or already terminated.");
            }

            logger.info(sm.getString("3pcc.terminate.ok.args0"));
            try
            {
                sessions[0].createRequest("BYE").send();
                sessions[1].createRequest("BYE").send();
            }
            catch (Exception ex)
            {
                logger.info("Failed to terminate calls", ex);
            }
        }
        
        /**
         * Checked once after each wait; when true it also moves the progress to the "timeout" step
         * 999 and notifies the listener, so it must not be called twice for one wait.
         */
        private boolean isTimeout()
        {
            if (lock.isTimeout())
            {
                logger.info("call-flow timed out.");
                lock.nextStep("timeout");
                lock.fireEvent();
                return true;
            }
            return false;
        }
        
        /**
         * Like isTimeout, a true result has the side effect of moving the progress to the "cancel"
         * step and firing an event.
         */
        private boolean isCanceled()
        {
            if (canceled)
            {
                logger.info("call-flow is canceled by user.");
                lock.nextStep("cancel");
                lock.fireEvent();
                return true;
            }
            return false;
        }
        
        private void sendCancel(SipServletRequest req)
            throws SignalingException
        {
            sendCancel(req, false);
        }
        
        /**
         * This always ends by throwing SignalingException unless noException is true. Sub-code
         * CANCEL_3PCC_OK means the CANCEL went out and CANCEL_3PCC_NG that sending it failed.
         * The throw is how the flow leaves run(): code after a plain sendCancel(...) call is never
         * reached.
         */
        private void sendCancel(SipServletRequest req, boolean noException)
            throws SignalingException
        {
            int subCode = SignalingException.CANCEL_3PCC_OK;
            Exception cause = null;
            try
            {
                req.createCancel().send();
            }
            catch (Exception ex)
            {
                logger.info("failed sending cancel to [" + getShortInfo(req) + "]", ex);
                subCode = SignalingException.CANCEL_3PCC_NG;
                cause = ex;
            }
            if (noException == false)
                throw new SignalingException(cause, subCode);
        }
        
        /**
         * Like sendCancel, this throws SignalingException afterwards unless noException is true,
         * with sub-code TERMINATE_3PCC_OK when sent and TERMINATE_3PCC_NG when sending failed.
         * Pass prependAck when the 2xx has not been ACKed yet, because the dialog is only confirmed
         * by the ACK before the BYE.
         */
        private void terminateCall(SipServletResponse res, boolean prependAck, boolean noException)
            throws SignalingException
        {
            int subCode = SignalingException.TERMINATE_3PCC_OK;
            Exception cause = null;
            try
            {
                if (prependAck)
                {
                    logger.debug("sending ack");
                    res.createAck().send();
                }
                logger.debug("sending bye");
                SipSession session = res.getSession();
                session.createRequest("BYE").send();
            }
            catch (Exception ex)
            {
                logger.info("failed to send ack/bye [" + getShortInfo(res) + "]", ex);
                subCode = SignalingException.TERMINATE_3PCC_NG;
                cause = ex;
            }
            if (noException == false)
                throw new SignalingException(cause, subCode);
        }
        
        /**
         * Drives the whole call on this thread, waiting on the lock for each INVITE's final
         * response. Cancel, timeout and refusal paths leave through an exception after sending the
         * needed CANCEL, ACK or BYE. Every exit releases the thread slot.
         */
        public void run()
        {
            try
            {
                servlet.log(sm.getString("3pcc.flow4.start.args3", iflow, lock.caller, lock.callee));
                logger.info("[1a] sending INVITE to callee");
                appSession.setAttribute("direction", "dir.callee");
                // The caller's URI is the From and the callee's the To of this first leg.
                SipServletRequest req1 = servlet.initiateRequest(appSession, "INVITE", caller.uri, callee.uri);
                
                
                SdpMessage.Origin origin = new SdpMessage.Origin();
                // The caller's contact host is reused as the SDP origin address here and again in
                // the flow 4 re-INVITE at step 6.
                String callerHost = ((SipURI) caller.contact.getURI()).getHost();
                origin.setAddress(callerHost);
                // Only flow 4 sends an offer on the first INVITE; flow 3 sends it empty, so the
                // callee makes the offer in its 200.
                if (flow == 4)
                {
                    SdpMessage sdp = new SdpMessage();
                    sdp.setOrigin(origin);
                    sdp.setSessionName("CallControlled by Oki SipServlet");
                    SdpMessage.Connection conn = new SdpMessage.Connection();
                    conn.setNetworkType(origin.getNetworkType());
                    conn.setAddressType(origin.getAddressType());
                    conn.setConnectionAddress(callerHost);
                    sdp.setConnection(conn);
                    // setTime(0, 0) means an unbounded session in SDP terms.
                    sdp.setTime(0, 0);
                    req1.setContent(sdp.getBytes(), "application/sdp");
                }

                // 90 is the INVITE's Expires value in seconds, separate from the flow's own
                // timeout.
                req1.setExpires(90);
                // Maps this leg's responses to steps 2, 3 and 4; failure keys stay at 999 from the
                // constructor.
                lock.setNextStep("100", 2, sm.getString("3pcc.msg.forward.100.args1", callee.getDisplay()));
                lock.setNextStep("1xx", 3, sm.getString("3pcc.msg.forward.1xx.args1", callee.getDisplay()));
                lock.setNextStep("2xx", 4, sm.getString("3pcc.msg.forward.2xx.args1", callee.getDisplay()));
                // Armed before send so a fast response can clear it; if the wait ends with the
                // flag still set, the leg has timed out.
                lock.setTimeout(true);
                // A cancel arriving before the first INVITE goes out ends the flow with nothing
                // sent.
                if (isCanceled())
                    throw new SignalingException();
                if (servlet.useContact)
                    req1.setRequestURI(callee.contact.getURI());
                // Published before send so that cancel() can target this INVITE as soon as it
                // exists on the wire.
                waitingReq = req1;
                req1.send();

                synchronized (lock)
                {
                    logger.debug("[1b] waiting for the INVITE");
                    // The flag check inside the monitor avoids waiting a full timeout when
                    // updateStatus already handled the response.
                    if (lock.isTimeout())
                        lock.wait(timeout);
                    logger.debug("[1c] got response from callee or timed out");
                }
                // After the wait there is nothing left for cancel() to cancel until the next
                // INVITE is sent.
                waitingReq = null;
                
                logger.info("[2] get OK from callee");
                // Null when the callee sent no final response before the timeout.
                SipServletResponse res1 = (SipServletResponse) appSession.getAttribute("dir.callee");
                // Timeout is checked before cancel; sendCancel throws afterwards, so the flow ends
                // here.
                if (isTimeout())
                {
                    sendCancel(req1);
                }
                else if (isCanceled())
                {
                    // A 2xx that crossed the cancel is ACKed and then ended with BYE;
                    // terminateCall throws, ending the flow.
                    if (res1 != null && res1.getStatus() / 100 == 2)
                        terminateCall(res1, true, false);
                    else
                        throw new SignalingException("INVITE to callee [" + callee.uri + "] canceled");
                }
                else if (lock.getStatusCode() >= 300)
                {
                    // The status came from updateStatus; the IllegalStateException is caught by
                    // the generic handler, which reports step 999.
                    lock.fireEvent();
                    throw new IllegalStateException("INVITE to callee [" + callee.uri + "] failed");
                }
                
                // In flow 4 this is the callee's answer, in flow 3 its offer.
                String strAnswer1 = (String) res1.getContent();
                logger.debug("callflow: type=[" + flow + "], sdp=[" + strAnswer1 + "]");
                SdpMessage answer1 = new SdpMessage(strAnswer1);

                logger.info("[3] sending ACK to callee w/o SDP");
                // Step 5 is reported directly because no response drives it.
                lock.fireEvent(5, sm.getString("3pcc.msg.ack.01.args1", callee.getDisplay()));
                SipServletRequest ack1 = res1.createAck();
                if (flow == 3)
                {
                    SdpMessage.Connection conn = answer1.getConnection();
                    // The session-level connection is assumed present; only media-level
                    // connections are null-checked below.
                    conn.setConnectionAddress("0.0.0.0");
                    List mlist = answer1.getMediaList();
                    for (Iterator iter = mlist.iterator(); iter.hasNext(); )
                    {
                        SdpMessage.SdpMedia media = (SdpMessage.SdpMedia) iter.next();
                        SdpMessage.Connection conn2 = media.getConnection();
                        if (conn2 != null)
                            conn2.setConnectionAddress("0.0.0.0");
                    }
                    ack1.setContent(answer1.toString(), "application/sdp");
                }
                
                if (servlet.useContact)
                    ack1.setRequestURI(callee.contact.getURI());
                ack1.send();

                logger.info("[4a] sending INVITE to caller w/o SDP");
                // Switch direction first so updateStatus stores the caller's final response under
                // "dir.caller".
                appSession.setAttribute("direction", "dir.caller");
                SipServletRequest req2 = servlet.initiateRequest(appSession, "INVITE", callee.uri, caller.uri);
                // The INVITE to the caller carries no SDP, so the caller's 200 brings an offer
                // that is later handed to the callee.
                req2.setContent(null, "application/sdp");
                req2.setExpires(90);
                // The caller leg maps to steps 5, 6 and 7; cancel() is still accepted up to step
                // 6.
                lock.setNextStep("100", 5, sm.getString("3pcc.msg.backward.100.args1", callee.getDisplay()));
                lock.setNextStep("1xx", 6, sm.getString("3pcc.msg.backward.1xx.args1", callee.getDisplay()));
                lock.setNextStep("2xx", 7, sm.getString("3pcc.msg.backward.2xx.args1", callee.getDisplay()));
                lock.setTimeout(true);
                if (servlet.useContact)
                    req2.setRequestURI(caller.contact.getURI());
                waitingReq = req2;
                req2.send();
                
                synchronized (lock)
                {
                    logger.debug("[4b] waiting for the INVITE");
                    if (lock.isTimeout())
                        lock.wait(timeout);
                    logger.debug("[4c] got response from caller");
                }
                waitingReq = null;
                
                logger.info("[5] get response from caller");
                SipServletResponse res2 = (SipServletResponse) appSession.getAttribute("dir.caller");
                // On timeout the callee dialog, ACKed at step 3, is ended quietly with BYE only,
                // then sendCancel ends the flow.
                if (isTimeout())
                {
                    terminateCall(res1, false, true);
                    sendCancel(req2);
                }
                else if (isCanceled())
                {
                    // If the caller answered despite the cancel, both dialogs are ended; the
                    // second terminateCall throws to end the flow.
                    if (res2 != null && res2.getStatus() / 100 == 2)
                    {
                        terminateCall(res1, false, true);
                        terminateCall(res2, true, false);
                    }
                    else
                    {
                        // The callee dialog gets its BYE; the pending caller INVITE receives
                        // nothing more from this branch.
                        terminateCall(res1, false, false);
                    }
                }
                else if (lock.getStatusCode() >= 300)
                {
                    // The caller refused, so the already-answered callee dialog is torn down
                    // before the failure is thrown.
                    lock.fireEvent();
                    terminateCall(res1, false, true);
                    throw new IllegalStateException("INVITE to caller [" + caller.uri + "] failed");
                }

                // res2 holds the caller's SDP offer from its 200 to the offerless INVITE.
                SdpMessage offer2 = new SdpMessage((String) res2.getContent());
                logger.info("[6a] sending INVITE to callee");
                appSession.setAttribute("direction", "dir.callee");
                // A re-INVITE within the callee's existing dialog from step 1, not a new call.
                SipServletRequest req3 = res1.getSession().createRequest("INVITE");
                // Flow 3 forwards the caller's raw offer; flow 4 swaps in the origin from step 1
                // so the callee sees the same origin it received in the first INVITE.
                if (flow == 3)
                {
                    req3.setContent(res2.getRawContent(), "application/sdp");
                }
                else
                {
                    SdpMessage offer2mod = (SdpMessage) offer2.clone();
                    offer2mod.setOrigin(origin);
                    req3.setContent(offer2mod.toString(), "application/sdp");
                    logger.debug((String) req3.getContent());
                }
                req3.setExpires(90);
                // The re-INVITE leg reuses the forward messages and maps to steps 8, 9 and 10.
                lock.setNextStep("100", 8, sm.getString("3pcc.msg.forward.100.args1", callee.getDisplay()));
                lock.setNextStep("1xx", 9, sm.getString("3pcc.msg.forward.1xx.args1", callee.getDisplay()));
                lock.setNextStep("2xx", 10, sm.getString("3pcc.msg.forward.2xx.args1", callee.getDisplay()));
                lock.setTimeout(true);
                if (servlet.useContact)
                    req3.setRequestURI(callee.contact.getURI());
                waitingReq = req3;
                req3.send();

                synchronized (lock)
                {
                    logger.debug("[6b] waiting for the INVITE");
                    if (lock.isTimeout())
                        lock.wait(timeout);
                    logger.debug("[6c] got response from callee or timed out");
                }
                waitingReq = null;
                
                logger.info("[7] get OK from callee");
                SipServletResponse res3 = (SipServletResponse) appSession.getAttribute("dir.callee");
                if (isTimeout())
                {
                    // Timeout at step 6: the caller dialog is ACKed and ended quietly, and the
                    // pending re-INVITE is cancelled quietly. The callee dialog from step 1, ACKed
                    // at step 3, gets its BYE last; that call throws and ends the flow.
                    terminateCall(res2, true, true);
                    sendCancel(req3, true);
                    terminateCall(res1, false, false);
                }
                else if (isCanceled())
                {
                    // If the re-INVITE was answered, the caller dialog and the callee dialog both
                    // receive ACK and BYE; otherwise only the caller's dialog is ended.
                    if (res3 != null && res3.getStatus() / 100 == 2)
                    {
                        terminateCall(res2, true, true);
                        terminateCall(res3, true, false);
                    }
                    else
                    {
                        terminateCall(res2, true, false);
                    }
                }
                else if (lock.getStatusCode() >= 300)
                {
                    lock.fireEvent();
                    terminateCall(res2, true, true);
                    // The callee refused the re-INVITE; its dialog from step 1 is still up.
                    terminateCall(res1, false, true);
                    throw new IllegalStateException("INVITE to callee [" + callee.uri + "] failed");
                }

                logger.info("[8] sending ACK to caller");
                // Step 10 is reported here in case the 2xx to the re-INVITE did not already set
                // it.
                lock.fireEvent(10, sm.getString("3pcc.msg.ack.01.args1", callee.getDisplay()));
                // The caller's 200 carried an offer, so the answer goes back in this ACK.
                SipServletRequest ack2 = res2.createAck();
                if (flow == 3)
                {
                    ack2.setContent(res3.getRawContent(), "application/sdp");
                }
                else
                {
                    // Flow 4 replaces the callee's origin with the caller's own, so the caller
                    // sees its offer's origin in the answer.
                    SdpMessage answer2mod = new SdpMessage((String)res3.getContent());
                    SdpMessage.Origin origin2 = offer2.getOrigin();
                    answer2mod.setOrigin(origin2);
                    ack2.setContent(answer2mod.toString(), "application/sdp");
                    logger.debug((String) ack2.getContent());
                }
                if (servlet.useContact)
                    ack2.setRequestURI(caller.contact.getURI());
                ack2.send();

                logger.info("[9] sending ACK to callee");
                lock.fireEvent(11, sm.getString("3pcc.msg.ack.02.args1", callee.getDisplay()));
                // The ACK to the callee's re-INVITE carries no body because the offer was in the
                // re-INVITE.
                SipServletRequest ack3 = res3.createAck();
                if (servlet.useContact)
                    ack3.setRequestURI(callee.contact.getURI());
                ack3.send();
                
                logger.info("[10] established connection.");
                // Set only here, so terminate() can use it once step 12 is reached.
                sessions = new SipSession[2];
                // Index 0 is the caller's session and index 1 the callee's, the same session used
                // by the step 1 INVITE.
                sessions[0] = req2.getSession();
                sessions[1] = req3.getSession();
                // Links the two sessions; from here on in-dialog traffic between them goes through
                // the base B2BUA handling.
                servlet.connectSessions(sessions[0], sessions[1]);
                lock.fireEvent(12, sm.getString("3pcc.msg.ack.03.args1", callee.getDisplay()));
                // Marks the session for sessionExpired, which then vetoes expiry while the call
                // stays up.
                appSession.setAttribute("3pcc.active.session", "true");
                
                String msg = sm.getString("3pcc.flow4.done.args3", iflow, lock.caller, lock.callee);
                servlet.log(msg);
                logger.info(msg);
            }
            catch (SignalingException ex)
            {
                // Reached from the cancel, timeout and terminate paths; isCanceled or isTimeout
                // already moved the progress, so no further event is fired here.
                String msg = sm.getString("3pcc.flow4.cancel.args3", iflow, lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                return;
            }
            catch (InterruptedException ex)
            {
                // An interrupted wait ends the flow with the error step 999.
                String msg = sm.getString("3pcc.flow4.fail.args3", iflow, lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                lock.fireEvent(999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
                return;
            }
            catch (Exception ex)
            {
                // Covers refusals thrown as IllegalStateException, parse errors and send failures;
                // each reports the error step 999.
                String msg = sm.getString("3pcc.flow4.error.args3", iflow, lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                lock.fireEvent(999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
                return;
            }
            finally
            {
                // Runs on every exit so the slot taken by incrementThreads in makeCall is always
                // given back.
                servlet.decrementThreads();
            }
        }
    }
    
    /**
     * Runs 3PCC flow 1 on its own thread: an offerless INVITE to the callee, an INVITE to the
     * caller carrying the callee's offer, then an ACK to the callee with the caller's answer and a
     * plain ACK to the caller, reaching step 9. Cancel, terminate and the wait-on-lock handshake
     * follow the same rules as CallFlow4, with step 9 as the established step.
     */
    private static class CallFlow1
        extends Thread
        implements CallingProgressHandler
    {
        private SipApplicationSession appSession;
        private SipSession[] sessions;
        private CallingEntity caller;
        private CallingEntity callee;
        private CallingProgress lock;
        private boolean canceled = false;
        private long timeout;
        private SipServletRequest waitingReq;
        private final CallControlServlet servlet;
        
        private CallFlow1(
                CallControlServlet servlet,
                CallingEntity caller,
                CallingEntity callee,
                CallingProgressListener listener,
                int itimeout)
            throws ServletParseException
        {
            this.servlet = servlet;
            this.caller = caller;
            this.callee = callee;
            // The progress spans steps 0 to 9 in this flow, with 999 as the common failure step.
            this.lock = new CallingProgress(servlet, caller.uri, callee.uri, 9, 21);
            this.lock.setListener(listener);
            this.timeout = itimeout * 1000L;
            appSession = servlet.getSipFactory().createApplicationSession();
            appSession.setAttribute("lock", lock);
            appSession.setAttribute("info.callee", callee);
            lock.setCurrentStep(0);
            lock.setMessage(sm.getString("3pcc.msg.start.args2", callee.getDisplay(), callee.uri.toString()));
            lock.fireEvent();
            
            lock.setNextStep("3xx", 999, sm.getString("3pcc.msg.final.3xx.args1", callee.getDisplay()));
            lock.setNextStep("4xx", 999, sm.getString("3pcc.msg.final.4xx.args1", callee.getDisplay()));
            lock.setNextStep("5xx", 999, sm.getString("3pcc.msg.final.5xx.args1", callee.getDisplay()));
            lock.setNextStep("6xx", 999, sm.getString("3pcc.msg.final.6xx.args1", callee.getDisplay()));
            lock.setNextStep("cancel", 999, sm.getString("3pcc.msg.final.cancel.args1", callee.getDisplay()));
            lock.setNextStep("timeout", 999, sm.getString("3pcc.msg.final.timeout.args1", callee.getDisplay()));
            lock.setNextStep("error", 999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
        }

        /**
         * Allowed while the step is 6 or lower, which covers both INVITE legs of this flow.
         */
        public void cancel()
            throws IllegalStateException
        {
            if (lock.getCurrentStep() > 6)
            {
                logger.info(sm.getString("3pcc.cancel.reject.args1", "" + lock.getCurrentStep()));
                throw new IllegalStateException("Call has already been established");
            }
            logger.info(sm.getString("3pcc.cancel.ok.args0"));
            canceled = true;
            if (waitingReq != null)
            {
                sendCancel(waitingReq);
            }
            else
            {
                throw new IllegalStateException("Invalid cancel target.");
            }
        }
        
        /**
         * Allowed only at step 9, the established state; sessions is set only on the path that
         * reaches it.
         */
        public void terminate()
            throws IllegalStateException
        {
            if (lock.getCurrentStep() != 9)
            {
                logger.info(sm.getString("3pcc.cancel.reject.args1", "" + lock.getCurrentStep()));
                throw new IllegalStateException("Call is not established yet, or already terminated.");
            }

            logger.info(sm.getString("3pcc.terminate.ok.args0"));
            try
            {
                sessions[0].createRequest("BYE").send();
                sessions[1].createRequest("BYE").send();
            }
            catch (Exception ex)
            {
                logger.info("Failed to terminate calls", ex);
            }
        }
        
        private void sendCancel(SipServletRequest req)
            throws SignalingException
        {
            sendCancel(req, false);
        }
        
        private void sendCancel(SipServletRequest req, boolean noException)
            throws SignalingException
        {
            int subCode = SignalingException.CANCEL_3PCC_OK;
            Exception cause = null;
            try
            {
                req.createCancel().send();
            }
            catch (Exception ex)
            {
                logger.info("failed sending cancel to [" + getShortInfo(req) + "]", ex);
                subCode = SignalingException.CANCEL_3PCC_NG;
                cause = ex;
            }
            if (noException == false)
                throw new SignalingException(cause, subCode);
        }
        
        /**
         * Always ACKs before the BYE, because every dialog this flow ends here is still un-ACKed.
         * Unless noException is set, it then throws SignalingException with TERMINATE_3PCC_OK or
         * TERMINATE_3PCC_NG.
         */
        private void terminateCall(SipServletResponse res, boolean noException)
            throws SignalingException
        {
            int subCode = SignalingException.TERMINATE_3PCC_OK;
            Exception cause = null;
            try
            {
                logger.debug("sending ack");
                res.createAck().send();
                logger.debug("sending bye");
                SipSession session = res.getSession();
                session.createRequest("BYE").send();
            }
            catch (Exception ex)
            {
                logger.info("failed to send ack/bye [" + getShortInfo(res) + "]", ex);
                subCode = SignalingException.TERMINATE_3PCC_NG;
                cause = ex;
            }
            if (noException == false)
                throw new SignalingException(cause, subCode);
        }
        
        private boolean isTimeout()
        {
            if (lock.isTimeout())
            {
                logger.info("call-flow timed out.");
                lock.nextStep("timeout");
                lock.fireEvent();
                return true;
            }
            return false;
        }
        
        private boolean isCanceled()
        {
            if (canceled)
            {
                logger.info("call-flow is canceled by user.");
                lock.nextStep("cancel");
                lock.fireEvent();
                return true;
            }
            return false;
        }
        
        /**
         * Same structure as CallFlow4.run with two legs instead of three, using "dir.callee" and
         * "dir.caller" as the response attributes.
         */
        public void run()
        {
            try
            {
                servlet.log(sm.getString("3pcc.flow1.start.args2", lock.caller, lock.callee));
                logger.info("[1a] sending INVITE to callee");
                appSession.setAttribute("direction", "dir.callee");
                // No SDP is set, so the callee's 200 carries the offer.
                SipServletRequest req1 = servlet.initiateRequest(appSession, "INVITE", caller.uri, callee.uri);

                lock.setNextStep("100", 2, sm.getString("3pcc.msg.forward.100.args1", callee.getDisplay()));
                lock.setNextStep("1xx", 3, sm.getString("3pcc.msg.forward.1xx.args1", callee.getDisplay()));
                lock.setNextStep("2xx", 4, sm.getString("3pcc.msg.forward.2xx.args1", callee.getDisplay()));
                lock.setTimeout(true);
                // A cancel before sending ends the flow without any request going out.
                if (isCanceled())
                    throw new SignalingException();
                if (servlet.useContact)
                {
                    logger.debug("[1a-2] useContact=[" + callee.contact.getURI() + "]");
                    req1.setRequestURI(callee.contact.getURI());
                }
                waitingReq = req1;
                req1.send();

                synchronized (lock)
                {
                    logger.debug("[1b] waiting for the INVITE");
                    if (lock.isTimeout())
                        lock.wait(timeout);
                    logger.debug("[1c] got response from callee or timed out");
                }
                waitingReq = null;
                
                logger.info("[2] get OK from callee");
                SipServletResponse res1 = (SipServletResponse) appSession.getAttribute("dir.callee");
                // Timeout wins over cancel; sendCancel throws afterwards, ending the flow.
                if (isTimeout())
                {
                    sendCancel(req1);
                }
                else if (isCanceled())
                {
                    // A 2xx that crossed the cancel still gets ACK and BYE; terminateCall then
                    // throws.
                    if (res1 != null && res1.getStatus()/100 == 2)
                        terminateCall(res1, false);
                    else
                        throw new SignalingException("INVITE to callee [" + callee.uri + "] canceled");
                }
                else if (lock.getStatusCode() >= 300)
                {
                    lock.fireEvent();
                    throw new IllegalStateException("INVITE to callee [" + callee.uri + "] failed");
                }
                
                // The direction switch must come before sending so the caller's response lands
                // under "dir.caller".
                logger.info("[3a] sending INVITE to callee [2]");
                appSession.setAttribute("direction", "dir.caller");
                SipServletRequest req2 = servlet.initiateRequest(appSession, "INVITE", callee.uri, caller.uri);
                // Hands the callee's offer to the caller, whose 200 then carries the answer.
                req2.setContent(res1.getContent(), "application/sdp");
                lock.setNextStep("100", 5, sm.getString("3pcc.msg.backward.100.args1", callee.getDisplay()));
                lock.setNextStep("1xx", 6, sm.getString("3pcc.msg.backward.1xx.args1", callee.getDisplay()));
                lock.setNextStep("2xx", 7, sm.getString("3pcc.msg.backward.2xx.args1", callee.getDisplay()));
                lock.setTimeout(true);
                if (servlet.useContact)
                    req2.setRequestURI(caller.contact.getURI());
                waitingReq = req2;
                req2.send();

                synchronized (lock)
                {
                    logger.debug("[3b] waiting for the INVITE");
                    if (lock.isTimeout())
                        lock.wait(timeout);
                    logger.debug("[3c] got response from caller");
                }
                waitingReq = null;
                
                logger.info("[4] get OK to the callee[2]");
                SipServletResponse res2 = (SipServletResponse) appSession.getAttribute("dir.caller");
                if (isTimeout())
                {
                    // The callee's 200 has not been ACKed yet in this flow, so terminateCall's
                    // ACK-then-BYE is needed; sendCancel then throws.
                    terminateCall(res1, true);
                    sendCancel(req2);
                }
                else if (isCanceled())
                {
                    // Both answered: each dialog gets ACK and BYE, and the second terminateCall
                    // throws to end the flow.
                    if (res2 != null && res2.getStatus()/100 == 2)
                    {
                        terminateCall(res1, true);
                        terminateCall(res2, false);
                    }
                    else
                    {
                        // The caller did not answer, so only the callee dialog is ended;
                        // terminateCall throws.
                        terminateCall(res1, false);
                    }
                }
                else if (lock.getStatusCode() >= 300)
                {
                    lock.fireEvent();
                    terminateCall(res1, true);
                    throw new IllegalStateException("INVITE to caller [" + caller.uri + "] failed");
                }
                
                logger.info("[5] sending ACK to the caller[1]");
                lock.fireEvent(7, sm.getString("3pcc.msg.ack.01.args1", callee.getDisplay()));
                // The callee's 200 was an offer, so this ACK completes it with the caller's
                // answer.
                SipServletRequest ack1 = res1.createAck();
                ack1.setContent(res2.getContent(), "application/sdp");
                if (servlet.useContact)
                    ack1.setRequestURI(callee.contact.getURI());
                ack1.send();
                
                logger.info("[6] sending ACK to the callee[2]");
                lock.fireEvent(8, sm.getString("3pcc.msg.ack.02.args1", callee.getDisplay()));
                // The caller received the offer in the INVITE, so its ACK carries no body.
                SipServletRequest ack2 = res2.createAck();
                if (servlet.useContact)
                    ack2.setRequestURI(caller.contact.getURI());
                ack2.send();
                
                logger.info("[7] established connection.");
                // Index 0 is the callee's session and index 1 the caller's, the reverse of
                // CallFlow4; terminate() sends BYE on both.
                sessions = new SipSession[2];
                sessions[0] = req1.getSession();
                sessions[1] = req2.getSession();
                servlet.connectSessions(sessions[0], sessions[1]);
                lock.fireEvent(9, sm.getString("3pcc.msg.ack.03.args1", callee.getDisplay()));
                // Marks the session as an active call so sessionExpired keeps renewing it.
                appSession.setAttribute("3pcc.active.session", "true");
                
                String msg = sm.getString("3pcc.flow1.done.args2", lock.caller, lock.callee);
                servlet.log(msg);
                logger.info(msg);
            }
            catch (SignalingException ex)
            {
                // Cancel, timeout and terminate paths end here; the progress already moved through
                // isCanceled or isTimeout.
                String msg = sm.getString("3pcc.flow1.cancel.args2", lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                return;
            }
            catch (IllegalStateException ex)
            {
                // Refusals from either leg arrive here and report the error step 999 to the
                // listener.
                String msg = sm.getString("3pcc.flow1.fail.args2", lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                lock.fireEvent(999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
                return;
            }
            catch (Exception ex)
            {
                String msg = sm.getString("3pcc.flow1.error.args2", lock.caller, lock.callee);
                servlet.log(msg, ex);
                logger.info(msg, ex);
                lock.fireEvent(999, sm.getString("3pcc.msg.final.error.args1", callee.getDisplay()));
                return;
            }
            finally
            {
                // Releases the slot reserved in makeCall, on success and on every failure path.
                servlet.decrementThreads();
            }
        }
    }
    
}
