/*
 * Keeps one SIP address registered with a registrar, acting as a REGISTER client configured by
 * servlet init parameters. init reads and checks the parameters, then starts a thread that sleeps
 * for the startup delay and sends the first REGISTER in a new application session.
 * doSuccessResponse takes the registrar's expiry and schedules an UpdateTask on the shared Timer
 * to refresh 30 seconds before the binding lapses. It also keeps the response in lastResponse, so
 * destroy can send an expires=0 REGISTER in the same session. doErrorResponse answers a 401 with
 * at most one digest retry, answers a 423 by raising expires, and for any other status cancels the
 * timer and clears the registration state.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.SipConstants;
import com.velnofen.sip.util.CsvReader;
import com.velnofen.sip.util.DigestUtils;
import com.velnofen.sip.util.StringManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

import org.apache.log4j.Logger;

/**
 *  REGISTERクライアント機能
 *
 * <p>[サーブレット初期化引数]
 * <li>startup-delay 初回REGISTERを行うまでの遅延時間(秒)
 * <li>init-expires 初回REGISTER時のexpires
 * <li>contact-addr Contactヘッダに使用するアドレス（nul値のときContactヘッダを付加しない）
 * <li>regist-uri REGISTERしたいURI
 * <li>registrar-uri REGISTERリクエストの送信先（レジストラ）URI
 * <li>username 認証用アカウント名
 * <li>password 認証用パスワード
 */
public class RegisterClientServlet extends BasicSipServlet
                                   implements SipConstants {

    private static Logger logger =
        Logger.getLogger(RegisterClientServlet.class);
    /**
     * Message keys ending in .argsN are looked up here with N arguments, matching each call in
     * this class.
     */
    private static final StringManager sm =
        StringManager.getManager(RegisterClientServlet.class);

    /** 初期値 (秒) */
    private static final int INITIAL_EXPIRES = 3600;
    /** 最大値 (秒) */
    private static final int MAX_EXPIRES = 86400;

    /** Timer */
    private Timer timer = new Timer();
    /** 初回REGISTERまでの遅延時間 */
    private long delay = 30L;
    /** expires */
    private int expires = INITIAL_EXPIRES;
    /** 登録対象URI */
    private SipURI registURI;
    /** REGISTERの送信先 */
    private SipURI registrarURI;
    /** contact-addr */
    private Address contactAddr;
    /** 最後のレスポンス（登録抹消用に保存） */
    private SipServletResponse lastResponse;

    /** username */
    private String username;
    /** password */
    private String passwd;

    /** cnonce 生成キー */
    private static final String CNONCE_KEY = "REgisterClientServlet";


    /**
     * 初期化
     */
    public void init() throws ServletException {
        super.init();

        // 初回REGISTERまでの遅延時間（秒）
        try {
            // Each parameter block turns a parse failure into a ServletException, so init fails
            // before the registration thread at its end is started.
            String param = getInitParameter("startup-delay");
            if (param != null) {
                // Seconds; RegistInitiator multiplies it by 1000. A negative value makes
                // Thread.sleep throw, which is only logged, so no REGISTER is sent.
                this.delay = Long.parseLong(param);
            }
        } catch (Exception e) {
            String msg = sm.getString("register.init.invalid-param.args1",
                                      "startup-delay");
            logger.warn(msg, e);
            throw new ServletException(msg + ": " + e.getMessage());
        }

        // 初回REGISTER時のexpires
        try {
            String param = getInitParameter("init-expires");
            if (param != null) {
                // Sent as is on the first REGISTER, and the base that a 423 response raises or
                // doubles.
                this.expires = Integer.parseInt(param);
            }
        } catch (Exception e) {
            String msg = sm.getString("register.init.invalid-param.args1",
                                      "init-expires");
            logger.warn(msg, e);
            throw new ServletException(msg + ": " + e.getMessage());
        }

        // contact-addr
        try {
            String addr = getInitParameter("contact-addr");
            if (addr != null) {
                this.contactAddr = getSipFactory().
                    createAddress(addr);
            }
        } catch (Exception e) {
            String msg = sm.getString("register.init.invalid-param.args1",
                                      "contact-addr");
            logger.warn(msg, e);
            throw new ServletException(msg + ": " + e.getMessage());
        }

        // regist-uri
        try {
            String uri = getInitParameter("regist-uri");
            // The ServletException thrown for a missing value is itself caught by the catch below
            // and rethrown with the invalid-param message, so a missing regist-uri is logged twice
            // and reported as invalid.
            if (uri == null) {
                String msg = sm.getString("register.init.mandatory-param.args1",
                                          "regist-uri");
                logger.warn(msg);
                throw new ServletException(msg);
            } else {
                // The cast rejects a URI that is not a SipURI, such as a tel: URI, with a
                // ClassCastException reported through the same catch.
                this.registURI = (SipURI) getSipFactory().createURI(uri);
            }
        } catch (Exception e) {
            String msg = sm.getString("register.init.invalid-param.args1",
                                      "regist-uri");
            logger.warn(msg, e);
            throw new ServletException(msg + ": " + e.getMessage());
        }

        // registrar-uri
        try {
            String uri = getInitParameter("registrar-uri");
            // Same handling as regist-uri; this value becomes the request URI of every REGISTER
            // and the uri= value of the digest.
            if (uri == null) {
                String msg = sm.getString("register.init.mandatory-param.args1",
                                          "registrar-uri");
                logger.warn(msg);
                throw new ServletException(msg);
            } else {
                this.registrarURI = (SipURI) getSipFactory().createURI(uri);
            }
        } catch (Exception e) {
            String msg = sm.getString("register.init.invalid-param.args1",
                                      "registrar-uri");
            logger.warn(msg, e);
            throw new ServletException(msg + ": " + e.getMessage());
        }

        // Both are optional; a 401 is only answered when both are set.
        this.username = getInitParameter("username");
        this.passwd = getInitParameter("password");

        // 初回REGISTER実行
        new RegistInitiator().start();
    }


    /**
     * 終了
     */
    public void destroy() {
        // The timer is cancelled before the removal, so no pending UpdateTask can refresh the
        // binding after it is removed.
        logger.info(sm.getString("register.destroy.in.args0"));

        // タイマをキャンセル (none left once registration has given up)
        if (this.timer != null) { this.timer.cancel(); }

        // 登録抹消
        if (this.lastResponse != null) {
            try {
                // lastResponse is set only by a success response, so a removal is sent only after
                // a registration succeeded; a failure is only logged, so the fields below are
                // still cleared.
                deleteRegist(this.lastResponse);
            } catch (Exception e) {
                logger.warn(sm.getString("register.destroy.cancel.args0"),
                            e);
            }
        }

        // Cleared after the removal because deleteRegist reads registrarURI and contactAddr.
        this.timer = null;
        this.registURI = null;
        this.registrarURI = null;
        this.contactAddr = null;
        this.lastResponse = null;
    }


    //--------------------------------------------------------------------------
    // リクエスト送信メソッド
    //--------------------------------------------------------------------------

    /**
     * 登録更新
     */
    private void updateRegist(SipServletResponse res)
                                               throws IOException {
        // Sends the current expires, which doSuccessResponse may have replaced with the
        // registrar's value or doErrorResponse raised after a 423.
        logger.debug("updateRegist: [" + getShortInfo(res) + "]");
        SipSession session = res.getSession();
        // The request is created in the response's SipSession, so refreshes and removal continue
        // the same registration exchange, for the same Contact.
        SipServletRequest req = session.createRequest("REGISTER");
        if (this.contactAddr != null) { req.setAddressHeader("Contact", this.contactAddr); }
        req.setRequestURI(this.registrarURI);
        req.setExpires(this.expires);
        req.send();
    }

    /**
     * 登録抹消
     */
    private void deleteRegist(SipServletResponse res)
                                               throws IOException {
        // Same request as updateRegist but with expires 0, which asks the registrar to remove the
        // binding.
        logger.debug("deleteRegist: [" + getShortInfo(res) + "]");
        SipSession session = res.getSession();
        SipServletRequest req = session.createRequest("REGISTER");
        if (this.contactAddr != null) { req.setAddressHeader("Contact", this.contactAddr); }
        req.setRequestURI(this.registrarURI);
        req.setExpires(0);
        req.send();
    }

    /**
     * 先頭がダブルクォートのとき前後の1文字を除去する
     */
    private String dropQuote(String s) {
        // Example: the value "abc" with its quotes becomes abc; a value that does not start with a
        // quote, such as MD5, is returned unchanged.
        if (s.startsWith("\"")) { return s.substring(1, s.length()-1); }
        return s;
    }
    /**
     * cnonce生成
     */
    private String createCnonce(String seed) {
        // The hash input has the form username:millis:CNONCE_KEY. Because of the timestamp, two
        // calls in different milliseconds give different values.
        String cnonce = seed + ":" + System.currentTimeMillis() + ":" + CNONCE_KEY;
        cnonce = DigestUtils.getHash(cnonce);
        return cnonce;
    }


    /**
     * ダイジェストREGISTER
     */
    private void digestRegist(SipServletResponse res) {
        // Builds one authenticated retry of the challenged REGISTER in the same SipSession, taking
        // realm, nonce and qop from the challenge and computing the response with a fresh cnonce.
        String authHeader = res.getHeader("WWW-Authenticate");
        logger.debug("authHeader=[" + authHeader + "]");

        // Returns without sending and schedules nothing, so the 401 ends the exchange.
        if (authHeader == null || authHeader.length() == 0) {
            logger.debug("1");
            logger.error("receive 401, but 'WWW-Authenticate'-header not found.");
            return;
        }

        try {

            logger.debug("2");
            SipSession session = res.getSession();
            SipServletRequest req = session.createRequest("REGISTER");
            // The retry asks for the binding and the expiry that the challenged request asked for.
            if (this.contactAddr != null) { req.setAddressHeader("Contact", this.contactAddr); }
            req.setExpires(res.getRequest().getExpires());

            String realm = null;
            String domain = null;
            String qop = null;
            String nonce = null;
            String opaque = null;
            String algorithm = null;

            authHeader = authHeader.trim();

            logger.debug("authHeader=[" + authHeader + "]");


            CsvReader reader = new CsvReader(new StringReader(authHeader));
            List record = reader.readRecord();

            Iterator iter = record.iterator();
            while (iter.hasNext()) {
                String ctoken = (String) iter.next();

                logger.debug("ctoken=[" + ctoken + "]");

                // Each field is read as key=value; a field without '=' is skipped.
                int index = ctoken.indexOf('=');
                if (index < 0) {
                    continue;
                }

                String key =ctoken.substring(0, index).trim();
                String value = ctoken.substring(index+1).trim();

                // The first field carries the scheme, e.g. Digest realm="x" gives the key Digest
                // realm, cut to realm.
                if (key.startsWith("Digest ")) {
                    key = key.substring("Digest ".length());
                }

                if (key.equals("realm")) {
                    realm = dropQuote(value);
                }

                if (key.equals("domain")) {
                    domain = dropQuote(value);
                }

                if (key.equals("qop")) {
                    qop = dropQuote(value);
                }

                if (key.equals("nonce")) {
                    nonce = dropQuote(value);
                }

                if (key.equals("opaque")) {
                    opaque = dropQuote(value);
                }

                if (key.equals("algorithm")) {
                    algorithm = dropQuote(value);
                }

                // Keeps only the first offered qop: auth,auth-int becomes auth. Repeating this for
                // every field changes nothing once the comma is gone.
                if (qop != null) {
                    index = qop.indexOf(',');
                    if (index > 0) {
                        qop = qop.substring(0, index).trim();
                    }
                }

            }

            logger.debug("realm:" +realm);
            logger.debug("domain:" +domain);
            logger.debug("qop:" +qop);
            logger.debug("nonce:" +nonce);
            logger.debug("opaque:" +opaque);
            logger.debug("algorithm:" +algorithm);

            String response = null;
            // nc stays 000001 because each challenge gets at most one answer: doErrorResponse
            // sends none when the request already carried Authorization.
            String cnonce = createCnonce(this.username);
            String nc = "000001";

            // HA1 is derived from username, realm and password, then combined with nonce, nc,
            // cnonce, qop, method and URI into the response value.
            String ha1 = DigestUtils.getHA1(this.username, realm, this.passwd);

            // The digest is computed over the request URI, the registrar. It must match the uri=
            // value written below, or the registrar will reject the response.
            response = DigestUtils.getDigest(ha1, nonce, nc,
                                             cnonce, qop,
                                             "REGISTER", this.registrarURI.toString(),
                                             "");

            // Every value is written in quotes, qop only when the challenge offered one, and the
            // algorithm is always written as MD5.
            StringBuffer sbuf = new StringBuffer("Digest ");

            sbuf.append("username=\"").append(this.username).append("\",");

            sbuf.append("realm=\"").append(realm).append("\",");

            if (qop != null) { sbuf.append("qop=\"").append(qop).append("\","); }

            sbuf.append("algorithm=\"MD5\",");

            sbuf.append("uri=\"").append(this.registrarURI.toString()).append("\",");

            sbuf.append("nonce=\"").append(nonce).append("\",");

            sbuf.append("nc=\"").append(nc).append("\",");

            sbuf.append("cnonce=\"").append(cnonce).append("\",");

            sbuf.append("response=\"").append(response).append("\"");


            logger.debug("header=[" + sbuf.toString() + "]");
            logger.debug("requestUri(1)=[" + req.getRequestURI() + "]");

            req.setRequestURI(this.registrarURI);
            logger.debug("requestUri(2)=[" + req.getRequestURI() + "]");
            req.setHeader("Authorization", sbuf.toString());

            req.send();

        } catch (Exception e) {
            // Any failure while parsing, hashing or sending is only logged, so the 401 ends the
            // exchange with no further retry.
            logger.error("ERROR:", e);
        }

    }


    /**
     * エラーレスポンス
     * @param res レスポンス
     */
    protected void doErrorResponse(SipServletResponse res)
            throws ServletException, IOException {
        // The status decides the follow-up: 401 may lead to a digest retry, 423 raises expires and
        // retries in the same session, and any other status ends the registration.
        logger.info(sm.getString("register.error-res.in.args1",
                                 getShortInfo(res)));
        switch (res.getStatus()) {
            // 判定を頑張ってもよいが、401/423以外はリトライのしようがないはずであり
            // とすると、何らかのエラーケースとみなされ一律落とすことでもよいはず
            case 401 :                                              // 401
                logger.debug("username=[" + this.username + "], password=[****]");
                // Without both credentials, or when the request already carried them (they were
                // refused), a 401 ends the exchange with no retry.
                if (this.username != null && this.passwd != null
                    && res.getRequest().getHeader("Authorization") == null) {
                    // ユーザ名/パスワードが指定されているときのみダイジェストする
                    digestRegist(res);
                }
                break;

            case 423 :                                              // 423
                // 要求するexpiresが短すぎるので、それ以上のexpiresを設定する（2倍とする）
                String minExpires = res.getHeader("Min-Expires");
                // Without Min-Expires xpires is -1, which always takes the doubling branch; a
                // value that is not a number throws NumberFormatException out of this method.
                int xpires = (minExpires == null) ? -1 : Integer.parseInt(minExpires.trim());
                // On repeated 423s without a larger Min-Expires the value doubles: 3600, 7200, 14400,
                // 28800, 57600, then 115200 exceeds MAX_EXPIRES (86400) and retrying stops. A 423
                // whose Min-Expires is larger than the current value is adopted as is.
                if (xpires > this.expires) {
                    // 増加した場合 今回のはxpiresで試す（リトライは帰って来たものを用いる）
                    logger.info(sm.getString("register.error-res.423.retry.args2",
                                             new Integer(this.expires),
                                             new Integer(xpires)));
                } else {
                    // 増加しない場合 とりあえず2倍とするして小さい場合はエラーとなるようにする
                    xpires = this.expires * 2;
                    logger.info(sm.getString("register.error-res.423.fail.args2",
                                             new Integer(this.expires),
                                             new Integer(xpires)));
                }
                this.expires = xpires;
                // Giving up cancels the timer and nulls the state, so destroy neither cancels
                // again nor sends a removal.
                if (this.expires > MAX_EXPIRES) {
                    // もう諦めろ！
                    logger.warn(sm.getString("register.error-res.423.over.args1",
                                             new Integer(this.expires)));
                    // リトライする必要のないメソッドと設定しなおしとする
                    this.timer.cancel();
                    this.timer = null;
                    this.registURI = null;
                    this.registrarURI = null;
                    this.contactAddr = null;
                    this.lastResponse = null;
                } else {
                    // もうちっと頑張る！
                    updateRegist(res);
                }
                break;
            default :
                logger.warn(sm.getString("register.error-res.unrecover.args0"));
                // リトライする必要のないメソッドと設定しなおしとする
                this.timer.cancel();
                this.timer = null;
                this.registURI = null;
                this.registrarURI = null;
                this.contactAddr = null;
                this.lastResponse = null;
        }
    }

    /**
     * 正常レスポンス
     * @param res レスポンス
     */
    protected void doSuccessResponse(SipServletResponse res)
            throws ServletException, IOException {
        logger.debug("doSuccessResponse: [" + getShortInfo(res) + "]");

        // expires再取得
        int xpires = res.getExpires();
        logger.debug("server expires=[" + xpires + "]");
        // A missing Expires gives -1 from getExpires, so the current value is kept; only a
        // positive registrar value replaces it.
        if (xpires > 0) { this.expires = xpires; }
        logger.debug("expires=[" + this.expires + "]");

        // expires-30秒経過したらまたREGISTERを行う
        long xdelay = Math.max((this.expires * 1000L) - 30000L, 30000L);
        // Example: expires 3600 gives 3570000 ms; expires 40 gives 10000 ms, raised to the 30000
        // ms floor.
        logger.debug("scheduled task. delay=[" + xdelay + "] (msec)");
        // Each success schedules one task for this response, so refreshes chain: the task sends a
        // REGISTER, its 2xx arrives here, and the next task is scheduled.
        this.timer.schedule(new UpdateTask(res), xdelay);
        // Kept for destroy, which sends the removal in this response's session.
        this.lastResponse = res;
    }



    //--------------------------------------------------------------------------
    // 内部クラス
    //--------------------------------------------------------------------------

    /**
     * 登録更新タスク
     */
    private class UpdateTask extends TimerTask {

        /** 最後のレスポンス（途中で更新されることはない） */
        private SipServletResponse res;

        /**
         * コンストラクタ
         */
        private UpdateTask(SipServletResponse res) {
            this.res = res;
        }

        /**
         * Runs on the Timer thread. Only a failure to send is retried here; after a successful
         * send, the next refresh is scheduled by doSuccessResponse when the registrar answers.
         */
        public void run() {
            try {
                updateRegist(this.res);
            } catch (Exception e) {
                logger.info(sm.getString("register.update-reg.ng.args0"), e);
                // Uses the outer expires as it is now, with the same 30-second floor as
                // doSuccessResponse.
                long xdelay = Math.max((expires * 1000L) - 30000L, 30000L);
                logger.debug("scheduled retry task. delay=["
                             + xdelay + "] (msec)");
                // 実行済みのTimerTaskは再登録できないため新しいタスクを登録する
                timer.schedule(new UpdateTask(this.res), xdelay);
            }
        }
    }


    /**
     * 初回登録スレッド
     */
    private class RegistInitiator extends Thread {

        /**
         * 実行
         */
        public void run() {
            try {
                // The default delay of 30 gives 30000 ms. An exception at any point is only
                // logged, and no retry follows.
                Thread.sleep(delay * 1000L);
                initRegist();

            } catch (Exception e) {
                logger.warn(sm.getString("register.init-reg.ng.args0"), e);
            }
        }

        /**
         * 初回登録
         */
        private void initRegist() throws IOException, ServletException {
            logger.debug("initRegist");
            // A new application session for the first request; later requests reuse the SipSession
            // of each response.
            SipApplicationSession appSession =
                getSipFactory().createApplicationSession();
            // registURI is passed for both addresses of the request; the request URI is then
            // replaced by the registrar.
            SipServletRequest req = initiateRequest(appSession, "REGISTER",
                                                    registURI, registURI);
            if (contactAddr != null) {
                req.setAddressHeader("Contact", contactAddr);
            }
            req.setRequestURI(registrarURI);
            req.setExpires(expires);
            req.send();
        }
    }
}
