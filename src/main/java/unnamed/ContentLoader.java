/*
 * Downloads a data file from one of several mirror servers on a background thread, checks its
 * 35-byte trailer, writes the records it carries into storage slots and shows progress and the
 * outcome on the loading screen. startLoad switches the controller to screen 5, moves state from 0
 * to 1 and starts a status-animation timer and a worker thread. The worker's run calls fetch, then
 * handleResult or deliverResult, and finally sets state back to 0. The shared state field is read
 * by paint, the timers and abort/stop on other threads, and setting it to 6 makes the read loop
 * and the record loop end early. With polling on, a fixed-rate timer starts a new load whenever
 * state is back at 0, and a failed load can restart itself on the next mirror.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContentLoader implements Runnable
{
    /**
     * Lifecycle value shared between threads: 0 idle (the only state startLoad accepts), 1
     * connecting, 2 reading the body, 3 processing records, 6 cancelled, 8 failed, 9 finished or
     * waiting to retry; handleResult also sets 7 and 6001.
     */
    public int state = 0;
    /**
     * Set by syncRecords from the flags byte minus 48; any non-zero value skips record storage and
     * makes handleResult call showOutcome, where 1 keeps the application open and 3 clears stored
     * state first.
     */
    public int mode = 0;
    public String fileName;
    private Header header;
    private AppController controller;
    /**
     * Index into mirrors; handleResult increments it for a retry, and startLoad resets it to 0
     * when asked.
     */
    private short mirrorIndex;
    private String[] mirrors;
    private final String[] baseUrls = {"http://mirror1.example/ope/",
                                       "http://mirror2.example/ope/",
                                       "http://mirror3.example/ope/"};
    private Thread worker;
    private String filePrefix;
    private String hmatchPrefix;
    private String userIdScript;
    /**
     * historyMonth and historyDay are only set and used when startLoad is given a month other than
     * -1.
     */
    private short historyMonth;
    private short historyDay;
    /**
     * Receives the decoded history payload in deliverResult and is cleared afterwards, so each
     * history request needs its own callback.
     */
    private ResultCallback callback;
    private Image logo;
    private int originX;
    private int originY;
    /**
     * Length of the progress bar in pixels at 100 percent.
     */
    private int barWidth;
    private int progress;
    /**
     * Re-entry guard: paint returns while a paint is in progress, and the progress timer skips a
     * tick during one.
     */
    private boolean drawing;
    private Timer progressTimer;
    private Timer pollTimer;
    private TimerTask progressTask;
    private TimerTask pollTask;
    private String serverMessage;
    private String version;
    /**
     * Bytes actually received; fetch later subtracts the 35 trailer bytes, so syncRecords stops
     * reading records where the trailer begins.
     */
    private int dataLength = 0;
    private byte[] data;
    /**
     * 0 on success; otherwise an HTTP status, a negative code from fetch or syncRecords, or
     * 6000/6001 meaning the record type asked for a server message.
     */
    private int errorCode;
    public String errorMessage = "";
    /**
     * Fixed byte widths of the server message field and the version field in the download.
     */
    private int messageLength = 200;
    private int versionLength = 40;
    /**
     * Id of the first match whose score changed during a poll, or -1; checkScoreChange ignores
     * later changes once this is set.
     */
    private int pendingIndex = -1;
    /**
     * Bit value 1 marks a change in the first score, bit value 2 a change in the second.
     */
    private short scoreFlags;
    /**
     * Set by handleResult when another mirror should be tried; run then restarts the load after
     * setting state to 0.
     */
    private boolean retryPending;
    private boolean historyMode;
    private String statusText;
    private int tickCount;
    private int dotCount;
    /**
     * Number of loads started by the poll timer; 0 means the poll's first load is still the
     * current one.
     */
    public int pollCount = 0;
    public int progressPercent = 0;
    /**
     * True while periodic polling is active; startPolling sets it and stop clears it.
     */
    public boolean running = false;
    public String detailMessage = "";

    /**
     * Values read from the 35-byte trailer of a download
     */
    private static final class Header
    {
        /**
         * Filled by parseHeader from the trailer's text: counter from 8 digits, recordCount from 3
         * digits, key from 19 characters and totalLength from 5 digits.
         */
        public int recordCount;
        public int totalLength;
        public int counter;
        public String key;
    }

    /**
     * Creates the loader and centres the progress image on the screen
     */
    public ContentLoader(AppController parent)
    {
        // The Header instance is reused for every download; parseHeader overwrites its fields.
        header = new Header();
        mirrorIndex = 0;
        callback = null;
        barWidth = 106;
        tickCount = 0;
        dotCount = 0;
        drawing = false;
        retryPending = false;
        historyMode = false;
        statusText = "";
        detailMessage = "";
        scoreFlags = 0x0;

        controller = parent;
        running = false;
        logo = Util.loadImage(0L);
        // Centres the logo; for example a 240-pixel-wide screen and a 120-pixel-wide logo give
        // originX 60, and the bar and status text are drawn at fixed offsets from this point.
        originX = (Util.screenWidth() - logo.getWidth()) / 2;
        originY = (Util.screenHeight() - logo.getHeight()) / 2;
    }

	/**
	 * Draws nothing in state 0 or 6, off the loading screen, or while another paint is running.
	 */
	public final void paint(Graphics g)
	{
		// screen 5 is the loading screen, state 6 a cancelled download
		if (!drawing &&
			controller.screen == 5 &&
			state != 6)
		{
			drawing = true;

			// While reading the body only the bar is painted, over whatever is already on screen,
			// so the logo and status text from earlier paints stay in place.
			if (state == 2)
			{
				// Bar length is the percentage scaled to barWidth; at 50 percent 50 * 106 / 100
				// gives 53 pixels.
				int n = (progress * barWidth) / 100;
				g.setColor(76, 105, 200);
				g.fillRect(originX + 8, originY + 31, n, 2);
				g.setColor(191, 198, 209);
				g.drawLine(originX + 8, originY + 31 + 2, originX + 8 + n, originY + 31 + 2);
			}
			else if (state != 0 &&
					 state != 6)
			{
				// The caller's clip is saved so it can be restored after drawing confined to the
				// logo area.
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(originX, originY, logo.getWidth(), logo.getHeight());
				g.drawImage(logo, originX, originY, 0);

				int n = (progress * barWidth) / 100;
				g.setColor(76, 105, 200);
				g.fillRect(originX + 8, originY + 31, n, 2);
				g.setColor(191, 198, 209);
				g.drawLine(originX + 8, originY + 31 + 2, originX + 8 + n, originY + 31 + 2);
				Util.drawText(g, statusText, originX + 6, originY + 25, 0x000000, 0x000000, 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			drawing = false;
		}
	}

    /**
     * Starts data downloading in background thread
     *
     * @param poll         true to reset the session and start periodic polling
     * @param resetMirror  true to start again with the first mirror
     */
    public final void start(boolean poll, boolean resetMirror)
    {
        // A month of -1 tells startLoad this is not a history request, so no callback is stored.
        startLoad(poll, resetMirror, (short) -1, (short) -1, null);
    }

    /**
     * Synchronized so the poll timer and user actions cannot both pass the state check and start
     * two workers.
     */
    public final synchronized void startLoad(boolean poll, boolean resetMirror,
            short month, short day, ResultCallback requestingScreen)
    {

        // A cancelled load whose worker has not yet reset state to 0 is reported to the user
        // instead of being restarted, unless polling is active.
        if (state == 6 && !running)
        {
            controller.showMessage(AppStrings.messages[15], false);
            return;
        }

        // Any other load in progress makes the call a no-op.
        if (state != 0)
        {
            return;
        }

        if (month == -1)
        {
            historyMode = false;
        }
        else
        {
            historyMode = true;
            historyMonth = month;
            historyDay = day;
            callback = requestingScreen;
        }

        if (resetMirror)
        {
            mirrorIndex = 0;
        }

        // Remembers the screen to return to; coming from screen 6, the screen before it is
        // restored first so previousScreen never points at screen 6.
        if (controller.screen != 5)
        {
            if (controller.screen == 6)
            {
                controller.screen = controller.previousScreen;
            }
            controller.previousScreen = controller.screen;
            controller.screen = 5;
        }

        // State must become 1 before the worker and the poll timer start, so the poll task's first
        // run (delay 0) sees a busy loader and does not start a second load.
        state = 1;
        setStatus(AppStrings.loaderTexts[7], true);

        if (poll)
        {
            Util.resetSession();
        }

        // The animation timer is started before the worker, and run cancels it once fetching ends.
        startProgressTimer();
        worker = new Thread(this);
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();

        if (poll)
        {
            // startPolling returns at once if polling is already running, so restarts from run do
            // not create a second poll timer.
            startPolling(Util.settings[4]);
        }
    }

    /**
     * Handles successful or failed download result
     *
     * @return error code (0 = success)
     */
    private int handleResult()
    {
        String alertText = "";
        // Cleared first so that only this result can schedule a retry.
        retryPending = false;

        if (errorCode == 0)
        {
            state = 3;
            mode = 0;
            // Parses and stores the downloaded records; a negative result is a failure, 6000/6001
            // ask for the server message, and other values count as success.
            errorCode = syncRecords(header.key, header.recordCount, header.counter);

            if (errorCode < 0)
            {
                state = 8;
                String errDetail = AppStrings.loaderTexts[5] + errorCode + "] "
                        + (detailMessage != null ? detailMessage : "");
                alertText = errDetail + AppStrings.loaderTexts[27];
                Util.reportStatus(2);
                controller.connected = false;
            }
            else if ((errorCode == 6000 || errorCode == 6001) && !running)
            {
                alertText = serverMessage;
            }
            else
            {
                // While polling, a record type byte of 48 (ASCII '0') on the poll's first load
                // sets state 6001 and a notice; on later loads the loader returns quietly to the
                // previous screen and shows any score change.
                if (running && data[0] == 48)
                {
                    if (pollCount == 0)
                    {
                        alertText = AppStrings.loaderTexts[3];
                        state = 6001;
                    }
                    else
                    {
                        state = 7;
                        cancelTimers();
                        controller.screen = controller.previousScreen;
                        if (running && pendingIndex != -1)
                        {
                            controller.showScoreChange(pendingIndex, scoreFlags);
                        }
                        else if (!controller.hasUserId())
                        {
                            controller.refresh(true);
                        }
                    }
                }
                else
                {
                    state = 9;
                }
            }

            // A non-zero mode means the download offered a version; showOutcome is passed whether
            // a message will still be shown.
            if (state != 8 && mode != 0)
            {
                showOutcome(alertText.length() > 0);
            }
        }
        else // HTTP error
        {
            // A retry happens for HTTP 500 or 503 while another mirror remains, or for any error
            // while polling with mirrorIndex below 4; for example a polling load failing on mirror
            // 0 sets state 9 and mirrorIndex 1, and run restarts it.
            if ((errorCode != -10786 && errorCode != -10787
                    && (errorCode == HttpConnection.HTTP_INTERNAL_ERROR
                    || errorCode == HttpConnection.HTTP_UNAVAILABLE)
                    && mirrorIndex < mirrors.length - 1)
                    || (mirrorIndex < 4 && running))
            {
                state = 9;
                mirrorIndex++;
                retryPending = true;
            }
            else
            {
                state = 8;
                if (errorCode == -10786)
                {
                    alertText = AppStrings.loaderTexts[28];
                }
                else if (errorCode == -10787)
                {
                    alertText = AppStrings.loaderTexts[17]
                            + "\n" + errorMessage;
                }
                else
                {
                    alertText = AppStrings.loaderTexts[4]
                            + "\n" + errorMessage;
                }
            }
        }

        // States 9, 6 and 7 keep the current screen and show no alert; everything else returns to
        // the previous screen and shows alertText, with the second argument true for 6000 or a
        // failure.
        if (state != 9
                && state != 6
                && state != 7)
        {
            controller.screen = controller.previousScreen;
            controller.refresh(true);
            controller.showMessage(alertText,
                    errorCode == 6000
                    || state == 8);

            // State 8 is set only after the message, so the flag passed above comes from errorCode
            // 6000 itself.
            if (errorCode == 6000)
            {
                state = 8;
            }
        }
        return errorCode;
    }

    /**
     * Delivers downloaded history data via callback
     */
    private void deliverResult()
    {
        // History downloads never report score changes.
        pendingIndex = -1;
        if (errorCode != 0)
        {
            controller.screen = controller.previousScreen;
            state = 8;
            String displayMsg;
            if (errorCode == -10786)
            {
                displayMsg = AppStrings.loaderTexts[28];
            }
            else if (errorCode == -10787)
            {
                displayMsg = AppStrings.loaderTexts[17]
                        + "\n" + errorMessage;
            }
            else
            {
                displayMsg = AppStrings.loaderTexts[4]
                        + "\n" + errorMessage;
            }
            controller.showMessage(displayMsg,
                    errorCode == 6000
                    || state == 8);
        }
        else
        {
            controller.screen = controller.previousScreen;
            // Decodes the whole buffer with the platform default charset; requires the callback
            // stored by startLoad, as the trailer is not checked in history mode.
            String payload = new String(data);
            callback.onResult(payload);
            state = 9;
        }
        callback = null;
    }

    /**
     * Passes the offered version to the application and closes it
     * unless a message is pending or the mode keeps it running
     */
    private void showOutcome(boolean messagePending)
    {
        if (mode == 3)
        {
            Util.clearState();
        }

        // The version text read by syncRecords is handed to the MIDlet before any shutdown.
        controller.midlet.Download_version(version);

        // The application closes only when no message is pending and mode is not 1.
        if (!messagePending && mode != 1)
        {
            controller.midlet.destroyApp(true);
            controller.midlet.notifyDestroyed();
        }
    }

    /**
     * Main download and processing thread
     */
    public final void run()
    {
        progressPercent = 0;
        pendingIndex = -1;
        // Mirrors are set here, so fetch and fetchUserId can only run on the worker after this
        // point.
        mirrors = baseUrls;

        // buildUrl reads historyMode, historyMonth and historyDay, so startLoad must set them
        // before the thread starts.
        fileName = buildUrl();

        if (!controller.ready)
        {
            // The banner fetch's error code does not carry over, because fetch(false) resets
            // errorCode to 0 before it starts.
            fetch(true);
        }

        fetch(false);
        cancelTimers();

        // A cancelled load skips result handling; state 0 here means nothing ran.
        if (state != 6 && state != 0)
        {
            if (historyMode)
            {
                deliverResult();
            }
            else
            {
                handleResult();
            }

            if (state == 9)
            {
                // State 9 (finished or retrying) always returns to the previous screen.
                controller.screen = controller.previousScreen;
            }

            // A finished load with no retry shows a pending score change while polling; otherwise
            // it refreshes in history mode, or outside it only when no user id is known.
            if (state == 9 && !retryPending)
            {
                if (running && pendingIndex != -1)
                {
                    controller.showScoreChange(pendingIndex, scoreFlags);
                }
                else if (!historyMode)
                {
                    if (!controller.hasUserId())
                    {
                        controller.refresh(true);
                    }
                }
                else
                {
                    controller.refresh(true);
                }
            }
            else if (running && state != 3)
            {
                // A failed or cancelled result while polling stops the poll timer, except in state
                // 3.
                stop(true);
            }
        }

        // Resetting to 0 makes the loader available to startLoad and to the poll timer again.
        state = 0;

        if (retryPending && !historyMode)
        {
            // Restarts with the same mirrorIndex that handleResult incremented, passing the
            // current polling flag.
            start(running, false);
        }

        // The downloaded buffer is dropped and a collection requested, since it can be as large as
        // the whole file.
        data = null;
        Runtime.getRuntime().gc();
    }

    /**
     * One HTTP GET whose results go only into data, dataLength, errorCode and errorMessage; banner
     * true fetches the country's banner image and stores it in slot 10 instead of parsing records.
     */
    private void fetch(boolean banner)
    {
        int bytesRead = 0;
        int totalBytes = 0;
        HttpConnection conn = null;
        InputStream inStream = null;

        // A load cancelled before it reaches this point makes no connection.
        if (state == 6)
        {
            return;
        }
        errorCode = 0;

        try
        {
            setProgress(0);
            state = 1;

            String downloadUrl;

            // The URL is the current mirror plus the banner path, the history prefix, or the data
            // prefix, followed by the name built by buildUrl.
            if (banner)
            {
                downloadUrl = mirrors[mirrorIndex] + "banners/" + Util.countryCode + ".png";
            }
            else if (historyMode)
            {
                downloadUrl = mirrors[mirrorIndex] + hmatchPrefix + fileName;
            }
            else
            {
                downloadUrl = mirrors[mirrorIndex] + filePrefix + fileName;
            }

            conn = (HttpConnection) Connector.open(
                    downloadUrl,
                    Connector.READ,
                    true);

            // Request headers are set only for data downloads; the banner request goes out with
            // the connection's defaults.
            if (!banner)
            {
                conn.setRequestProperty("Accept", "application/octet-stream");
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("User-Agent",
                        "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Connection", "close");
                conn.setRequestProperty("Content-Length", "0");
            }

            // Cancellation is checked again after each blocking step, opening the connection and
            // reading the response code, so abort takes effect without reading the body.
            if (state == 6)
            {
                if (conn != null)
                {
                    conn.close();
                }
                return;
            }

            setStatus(AppStrings.loaderTexts[7], true);
            int responseCode = conn.getResponseCode();

            if (state == 6)
            {
                conn.close();
                return;
            }
            // A non-200 status becomes the error code itself, which handleResult uses to decide
            // whether to retry.
            if (responseCode != HttpConnection.HTTP_OK)
            {
                errorCode = responseCode;
                errorMessage = AppStrings.loaderTexts[8] + responseCode;
            }
            else
            {
                inStream = conn.openInputStream();

                // getLength is -1 when the server sends no length; the buffer is then empty and
                // the -10090 branch below reports it.
                int contentLength = (int) conn.getLength();
                data = new byte[contentLength > 0 ? contentLength : 0];

                if (contentLength > 0)
                {
                    setStatus(AppStrings.loaderTexts[9], true);
                    state = 2;

                    // Reads in 512-byte chunks so progress updates and cancellation are checked
                    // often; for 1300 bytes the reads request 512, 512 and 276.
                    while ((totalBytes != contentLength)
                            && (bytesRead != -1)
                            && (state != 6))
                    {
                        if (contentLength - totalBytes < 512)
                        {
                            bytesRead = inStream.read(data, totalBytes, contentLength - totalBytes);
                        }
                        else
                        {
                            bytesRead = inStream.read(data, totalBytes, 512);
                        }

                        totalBytes += bytesRead;
                        // For example 1024 of 2048 bytes gives 50 percent.
                        progressPercent = totalBytes * 100 / contentLength;

                        setProgress(progressPercent);
                    }

                    dataLength = totalBytes;

                    if (state != 6)
                    {
                        // A short read is reported as -10001.
                        if (dataLength != contentLength && errorCode != 7000)
                        {
                            errorCode = -10001;
                            errorMessage = AppStrings.loaderTexts[10]
                                    + errorCode + "]";
                        }
                        else if (dataLength < 26 && !historyMode)
                        {
                            errorCode = -10010;
                            errorMessage = AppStrings.loaderTexts[11]
                                    + errorCode + "]";
                        }
                        else
                        {
                            if (!banner)
                            {
                                if (!historyMode)
                                {
                                    int headerResult = parseHeader(data, dataLength, header);
                                    if (headerResult != 0)
                                    {
                                        errorCode = -10011;
                                        errorMessage = AppStrings.loaderTexts[12];
                                    }
                                    else if (dataLength != header.totalLength)
                                    {
                                        errorCode = -10012;
                                        errorMessage = AppStrings.loaderTexts[13];
                                    }
                                    else
                                    {
                                        // the trailer is not part of the records
                                        dataLength -= 35;

                                        // The user id is fetched once per run of the application,
                                        // after the first download whose trailer checks out.
                                        if (!controller.userIdFetched)
                                        {
                                            fetchUserId();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // The banner bytes go straight into slot 10 and the buffer is
                                // released.
                                Util.writeRecord(Util.slots[10].recordId, data, 0, data.length, Util.slots[10].size);
                                data = null;

                                Runtime.getRuntime().gc();
                            }
                        }
                    }
                }
                else if (state != 6 && !historyMode)
                {
                    errorCode = -10090;
                    errorMessage = AppStrings.loaderTexts[14] + errorCode + "]";
                }
            }
        }
        catch (ClassCastException e)
        {
            // The IllegalArgumentException thrown here is not caught by the later catch clauses,
            // so it leaves fetch after the finally block closes the connection.
            errorCode = -10002;
            throw new IllegalArgumentException(AppStrings.loaderTexts[15]);
        }
        catch (InterruptedIOException e)
        {
            errorCode = -10020;
            errorMessage = AppStrings.loaderTexts[16];
        }
        catch (NullPointerException e)
        {
            errorCode = -10003;
            errorMessage = e.getMessage();

            if (errorMessage == null)
            {
                errorMessage = AppStrings.loaderTexts[17];
            }
            else
            {
                errorMessage = AppStrings.loaderTexts[18]
                        + errorMessage;
            }
        }
        catch (IOException e)
        {
            errorCode = -10004;
            errorMessage = e.getMessage();

            if (errorMessage == null)
            {
                errorMessage = AppStrings.loaderTexts[19];
            }
            else
            {
                // Known platform messages are mapped to their own codes or texts; any other
                // message is prefixed with a common label.
                if (errorMessage.compareTo("TCP open") == 0)
                {
                    errorCode = -9000;
                    errorMessage = AppStrings.loaderTexts[20];
                }
                else
                {
                    if (errorMessage.compareTo("Error in HTTP operation") == 0)
                    {
                        errorCode = -10787;
                        errorMessage = AppStrings.loaderTexts[6];
                    }
                    else
                    {
                        if (errorMessage.compareTo("-18") == 0)
                        {
                            errorMessage = "Sin Servicio";
                        }
                        else
                        {
                            errorMessage = AppStrings.loaderTexts[18]
                                    + errorMessage;
                        }
                    }
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            errorCode = -10005;
            errorMessage = e.getMessage();

            if (errorMessage == null)
            {
                errorMessage = AppStrings.loaderTexts[25];
            }
            else
            {
                errorMessage = AppStrings.loaderTexts[18]
                        + errorMessage;
            }
        }
        catch (OutOfMemoryError e)
        {
            errorCode = -10784;
            errorMessage = AppStrings.loaderTexts[21];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            errorCode = -10785;

            if (e.getMessage() != null)
            {
                errorMessage = e.getMessage();
            }
        }
        catch (Exception e)
        {
            errorCode = -10786;

            if (e.getMessage() != null)
            {
                errorMessage = e.getMessage();
            }
        }
        finally
        {
            // Closes the stream before the connection; a failure while closing replaces any
            // earlier error with -10007.
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException e)
            {
                errorCode = -10007;
                errorMessage = e.getMessage();

                if (errorMessage == null)
                {
                    errorMessage = AppStrings.loaderTexts[26];
                }
                else
                {
                    errorMessage = AppStrings.loaderTexts[18]
                            + errorMessage;
                }
            }
        }
    }

    /**
     * Starts periodic download polling
     *
     * @param intervalMinutes polling interval in minutes, five minutes if not positive
     */
    private void startPolling(int intervalMinutes)
    {
        // Only one poll timer exists at a time; a second call while polling does nothing.
        if (running)
        {
            return;
        }
        running = true;
        pollCount = 0;

        if (pollTimer != null)
        {
            pollTimer.cancel();
        }
        if (pollTask != null)
        {
            pollTask.cancel();
        }
        pollTask = null;

        pollTimer = new Timer();

        pollTask = new TimerTask()
        {
            public final void run()
            {
                // The task starts a load only when the loader is idle, so a slow download delays
                // the next poll rather than overlapping it.
                if (running && state == 0)
                {
                    // Poll-started loads pass false so they do not reset the session or restart
                    // polling, and true so each begins at the first mirror.
                    start(false, true);
                    pollCount++;
                }
            }
        };

        if (intervalMinutes > 0)
        {
            // Fixed-rate scheduling from delay 0; for example 10 minutes gives a period of 600000
            // ms.
            pollTimer.scheduleAtFixedRate(pollTask, 0, intervalMinutes * 60 * 1000);
        }
        else
        {
            pollTimer.scheduleAtFixedRate(pollTask, 0, 5 * 60 * 1000);
        }
    }

    /**
     * Cancels an active download, or stops polling
     *
     * @param interrupt true to stop polling even while a download is active
     */
    public final void stop(boolean interrupt)
    {
        // With a load active and interrupt false, the call only marks the load cancelled and
        // polling continues.
        if (state != 0 && !interrupt)
        {
            state = 6;
            return;
        }

        if (pollTimer != null)
        {
            pollTimer.cancel();
        }
        if (pollTask != null)
        {
            pollTask.cancel();
        }

        pollTimer = null;
        pollTask = null;
        running = false;
    }

    /**
     * Parses the 35-byte trailer at the end of the downloaded data
     *
     * @return 0 on success, non-zero on failure
     */
    private static int parseHeader(byte[] data, int totalLength, Header result)
    {
        // Stays -1 unless every field parses; too little data or non-digit text leaves it -1.
        int status = -1;
        byte[] buffer = new byte[35];

        try
        {
            // The trailer is the last 35 bytes; for totalLength 100 it is bytes 65 to 99.
            System.arraycopy(data, totalLength - 35, buffer, 0, 35);
            String headerStr = new String(buffer);
            result.counter = Integer.parseInt(headerStr.substring(0, 8));
            result.recordCount = Integer.parseInt(headerStr.substring(8, 11));
            result.key = headerStr.substring(11, 30);
            result.totalLength = Integer.parseInt(headerStr.substring(30, 35));
            status = 0;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        catch (Exception e)
        {
        }
        return status;
    }

    /**
     * Sets display progress and triggers UI update
     */
    public final void setProgress(int percent)
    {
        // Stores the percentage for paint and asks the controller to repaint.
        progress = percent;
        controller.redraw();
    }

    /**
     * Starts the timer that animates the status text
     */
    private void startProgressTimer()
    {
        tickCount = 0;
        progressTask = null;

        progressTimer = new Timer();

        // Loading mode 12 is what onSignal checks before it lets a STOP command abort.
        Util.setMode((byte) 12, (byte) 99);
        setProgress(0);

        progressTask = new TimerTask()
        {
            public final void run()
            {
                if (!drawing)
                {
                    tickCount++;
                    tickStatus();
                }
            }
        };

        if (progressTimer != null && progressTask != null)
        {
            // Ticks every 750 ms from the start.
            progressTimer.scheduleAtFixedRate(progressTask, 0, 750);
        }
    }

    /**
     * Updates current status message and optionally refreshes UI
     */
    private void setStatus(String message, boolean refresh)
    {
        statusText = message;
        if (refresh)
        {
            controller.redraw();
        }
    }

    /**
     * Advances animated dot indicator for loading status
     */
    public final void tickStatus()
    {
        // Only animates while connecting; once the body is being read, paint shows the bar
        // instead.
        if (state != 1)
        {
            return;
        }

        // The dot count cycles 1, 2, 3, 1, so the status text gains one to three dots.
        dotCount++;
        if (dotCount > 3)
        {
            dotCount = 1;
        }

        if (state == 6)
        {
            statusText = AppStrings.loaderTexts[24];
        }
        else if (state == 1)
        {
            statusText = AppStrings.loaderTexts[22];
        }

        for (int i = 0; i < dotCount; i++)
        {
            statusText = statusText + ".";
        }

        controller.refresh(true);
    }

    /**
     * Parses downloaded content records and writes them to storage
     *
     * @param key        key read from the trailer
     * @param totalCount total number of expected records
     * @param counter    counter read from the trailer
     * @return error code (0 = success)
     */
    private int syncRecords(String key, int totalCount, int counter)
    {
        // Walks data from the start: a skipped byte, a record type byte, a 200-byte message unless
        // the type is 48, a flags byte, then for non-zero flags a 40-byte version and a device
        // list, and finally slot blocks up to dataLength.
        int status = 0;
        int position = 0;
        byte recordType = 48;
        // Two bytes per match id, 64 ids in all; -1 marks an entry with no result to save.
        byte[] resultList = new byte[128];
        byte[] resultEntry = new byte[2];

        serverMessage = "";
        version = "";
        mode = 0;
        pendingIndex = -1;
        Util.setMode(controller.idleMode, (byte) 0);
        setProgress(0);
        setStatus(AppStrings.loaderTexts[29], true);

        for (int i = 0; i < resultList.length; i++)
        {
            resultList[i] = -1;
        }

        try
        {
            position++;
            recordType = data[position++];

            if (recordType != 48)
            {
                serverMessage = new String(data, position, messageLength).trim();
                position += messageLength;
            }

            byte flags = data[position++];
            if (flags != 48)
            {
                // The flags byte is an ASCII digit; for example 50 ('2') gives mode 2.
                mode = flags - 48;
                version = new String(data, position, versionLength).trim();
                int pos = position + versionLength;
                byte deviceCount = data[pos++];
                // An offer that names none of this device's ids is dropped by setting mode back to
                // 0.
                if (!matchDevice(pos, deviceCount))
                {
                    mode = 0;
                }
                // Skips the device list by its byte count so position lands on the first slot
                // block.
                position = pos + deviceCount;
            }

            // Records are stored only when the type is not 57 and no version is offered.
            if (recordType != 57 && mode == 0)
            {
                status = Util.prepareRecords(false, false, false);
                if (status != 0)
                {
                    return status;
                }

                int processedCount = 0;
                while (status == 0 && position < dataLength && state != 6)
                {
                    // Each block starts with a slot digit; a value outside the slot table ends
                    // parsing without an error.
                    int slotIndex = data[position++] - 48;
                    if (slotIndex < 0 || slotIndex >= Util.slots.length)
                    {
                        break;
                    }
                    Session slot = Util.slots[slotIndex];

                    if (!controller.registered)
                    {
                        setStatus(AppStrings.syncTexts[1] + slot.name, true);
                    }
                    else
                    {
                        setStatus(AppStrings.loaderTexts[0], true);
                    }

                    // Only slots 0 to 10 are written; a higher slot ends parsing.
                    if (slotIndex > 10)
                    {
                        break;
                    }

                    short firstRecord = slot.recordId;
                    int recordCount;

                    // A three-digit record count follows the slot digit; -1 from parseNumber fails
                    // the sync with -7002.
                    if ((recordCount = Util.parseNumber(data, position, 3)) == -1)
                    {
                        detailMessage = AppStrings.syncTexts[3] + slotIndex;
                        status = -7002;
                    }
                    else
                    {
                        position += 3;

                        for (int i = 0; i < recordCount; i++)
                        {
                            int recordSize = Util.parseNumber(data, position, 4);

                            // Each record has a four-digit size, which must fit in the bytes left
                            // before the trailer.
                            if (recordSize < 0 || recordSize > dataLength - position - 4)
                            {
                                detailMessage = AppStrings.syncTexts[4] + slotIndex;
                                status = -7003;
                                break;
                            }
                            else
                            {
                                position += 4;
                                // The record's first byte is its number within the slot; for
                                // firstRecord 40 and a first byte of 3 it is written to record 42.
                                int recordIndex = firstRecord + data[position] - 1;

                                // Slot 2 records are compared with stored ones only on polls after
                                // the first, and their results are collected for saving after the
                                // loop.
                                if (slotIndex == 2)
                                {
                                    if (running && pollCount > 0)
                                    {
                                        checkScoreChange(data, position);
                                    }
                                    storeResult(data[position], resultList, (byte) Util.digitValue(data[position + 3]), (byte) Util.digitValue(data[position + 5]));
                                }

                                int writeStatus = Util.writeRecord(recordIndex, data, position, recordSize, slot.size);
                                if (writeStatus != 0)
                                {
                                    status = writeStatus;
                                    detailMessage = AppStrings.loaderTexts[1]
                                            + writeStatus + " - " + detailMessage;
                                    break;
                                }
                                else
                                {
                                    processedCount++;
                                    // Progress counts processed records against the trailer's
                                    // total; 30 of 120 shows 25 percent.
                                    setProgress(processedCount * 100 / totalCount);
                                    position += recordSize;
                                }
                            }
                        }
                    }
                }

                setStatus(AppStrings.loaderTexts[2], true);

                // Each filled pair is saved as a two-byte slot at 100 plus its offset; match 3
                // uses offset 4 and slot 104.
                for (int i = 0; i < resultList.length; i += 2)
                {
                    if (resultList[i] != -1)
                    {
                        resultEntry[0] = resultList[i];
                        resultEntry[1] = resultList[i + 1];
                        Util.saveSlot(100 + i, 2, resultEntry);
                    }
                }

                if (status == 0 & state != 6)
                {
                    // The trailer's counter and key are saved only after every record was written
                    // and the load was not cancelled.
                    status = saveCounter(counter, key);
                }

                if (!controller.registered
                        && state != 6 && status == 0)
                {
                    // Registration is checked once the first complete sync has been saved; a
                    // failed check makes the sync fail with -11000.
                    controller.registered = Util.verifyKey();

                    if (controller.registered)
                    {
                        if (!running)
                        {
                            setStatus(AppStrings.loaderTexts[30], true);
                        }
                        Util.loadTeams(controller, !running, this);
                    }
                    else
                    {
                        status = -11000;
                        detailMessage = AppStrings.loaderTexts[31];
                    }
                }
            }
        }
        catch (Exception e)
        {
            status = -10000;

            if (e.getMessage() != null)
            {
                detailMessage = e.getMessage();
            }
        }
        catch (OutOfMemoryError e)
        {
            status = -10001;
            detailMessage = e.getMessage();
        }

        Runtime.getRuntime().gc();

        // Types 57 and 49 become 6000 and 6001 only when nothing else failed, so handleResult can
        // show the server message.
        if (status == 0)
        {
            if (recordType == 57)
            {
                status = 6000;
            }
            else if (recordType == 49)
            {
                status = 6001;
            }
        }
        return status;
    }

    /**
     * Passes the counter, zero-padded to eight digits and followed by the key,
     * to the record storage
     *
     * @return storage status
     */
    private static int saveCounter(int counter, String key)
    {
        // The counter is zero-padded to 8 digits, so 1234 becomes "00001234", and the 19-character
        // key follows, giving the layout readStoredId reads back.
        String padded = Util.padLeft(String.valueOf(counter), 8, '0');
        String full = padded + key;

        byte[] dataBytes = full.getBytes();
        int result = Util.saveSlot(0, dataBytes.length, dataBytes);

        Runtime.getRuntime().gc();

        return result;
    }

    /**
     * Reads the stored counter or key from the first slot
     *
     * @param getCounter <code>true</code> to read the counter, <code>false</code> for
     *                   the key
     * @return stored counter or key, or "00000000" on error
     */
    public static String readStoredId(boolean getCounter)
    {
        byte[] buffer = new byte[Util.slots[0].capacity];
        String result = "00000000";

        try
        {
            if (Util.readRecord(Util.slots[0].recordId, buffer, 0, Util.slots[0].size) == 0)
            {
                String stored = new String(buffer);
                if (getCounter)
                {
                    result = stored.substring(0, 8);
                    // The parse only checks that the eight characters are digits; failing input
                    // falls through to the default.
                    Integer.parseInt(result);
                }
                else
                {
                    // The key occupies characters 8 to 26, after the counter.
                    result = stored.substring(8, 27);
                }
            }
        }
        catch (Exception e)
        {
            result = "00000000";
        }
        return result;
    }

    /**
     * Compares an incoming match record with the stored one and
     * remembers which of its scores changed
     */
    private void checkScoreChange(byte[] data, int offset)
    {
        // Once a change is found in a load, later records are not compared.
        if (pendingIndex != -1)
        {
            return;
        }

        byte b0 = data[offset];
        int b1 = Util.digitValue(data[offset + 3]);
        int b2 = Util.digitValue(data[offset + 5]);
        byte[] rangeBuffer = new byte[Util.slots[2].capacity];
        // Uses the same numbering as syncRecords: the first byte of the record is the match's
        // number within slot 2.
        int storageId = Util.slots[2].recordId + b0 - 1;
        int result = Util.readRecord(storageId, rangeBuffer, 0, Util.slots[2].size);

        if (result == 0)
        {
            int storedB1 = Util.digitValue(rangeBuffer[3]);
            int storedB2 = Util.digitValue(rangeBuffer[5]);
            scoreFlags = 0;

            if (storedB1 != b1 || storedB2 != b2)
            {
                if (storedB1 != b1)
                {
                    // For example both scores differing gives 1 + 2 = 3.
                    scoreFlags++;
                }
                if (storedB2 != b2)
                {
                    scoreFlags += 0x2;
                }
                pendingIndex = b0;
            }
        }
    }

    /**
     * Stores a match's result at its offset in the list
     */
    private static void storeResult(byte id, byte[] storage, byte value1, byte value2)
    {
        // Match id 1 uses offsets 0 and 1, id 2 offsets 2 and 3.
        int offset = 2 * (id - 1);
        // A first value of 99 leaves the entry unset; other values are stored plus one, so 2 and 1
        // become 3 and 2.
        if (value1 != 99)
        {
            storage[offset] = (byte) (value1 + 1);
            storage[offset + 1] = (byte) (value2 + 1);
        }
    }

    /**
     * Builds the file name and query of the download request
     */
    private String buildUrl()
    {
        // Prefixes used by fetch and fetchUserId; they are set here, so buildUrl must run before
        // either.
        filePrefix = "mcup_";
        userIdScript = "mcup_userid.php";
        hmatchPrefix = "mcup_hmatch_";

        String deviceId = Util.deviceId();
        String userId = controller.userId != null ? controller.userId : "0";
        String storedId = readStoredId(true);
        // The normal name is the stored counter, the MIDlet version and the padded country code
        // joined by dashes, followed by ".html" and a query with the device id and user id ("0" if
        // none).
        String url = storedId
                + "-" + controller.midlet.VERSION
                + "-" + Util.zeroPad(Util.countryCode, 2)
                + ".html?p2=" + deviceId
                + "&p3=" + userId;

        // History requests replace it with country, month and day joined by dashes and ending in
        // ".hist", without a query.
        if (historyMode)
        {
            url = Util.zeroPad(Util.countryCode, 2)
                    + "-" + Util.zeroPad(String.valueOf(historyMonth), 2)
                    + "-" + Util.zeroPad(String.valueOf(historyDay), 2)
                    + ".hist";
        }

        return url;
    }

    /**
     * Fetches the user ID from the server and stores it
     */
    private void fetchUserId()
    {
        HttpConnection conn = null;
        InputStream stream = null;

        try
        {
            setStatus(AppStrings.loaderTexts[32], true);
            String queryUrl = mirrors[mirrorIndex]
                    + userIdScript + buildQuery();
            conn = (HttpConnection) Connector.open(queryUrl,
                    Connector.READ, true);
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpConnection.HTTP_OK)
            {
                stream = conn.openInputStream();
                int contentLength = (int) conn.getLength();

                // Only a response of exactly 8 bytes is taken as a user id; anything else leaves
                // userIdFetched false, so the next valid download tries again.
                if (contentLength == 8)
                {
                    byte[] buffer = new byte[8];
                    new DataInputStream(stream).readFully(buffer);

                    String userId = new String(buffer);
                    byte[] userIdBytes = userId.getBytes();

                    // The id is kept in memory, flagged, and added as a new record in the store.
                    controller.userIdFetched = true;
                    controller.userId = userId;
                    Util.writeFlag((short) 3, true);
                    Util.recordStore.addRecord(userIdBytes, 0, userIdBytes.length);
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Builds query string parameters for the user ID request
     */
    private String buildQuery()
    {
        return "?p1=" + controller.midlet.VERSION
                + "&p2=" + Util.countryCode
                + "&p3=" + Util.deviceId();
    }

    /**
     * Looks for an entry whose five-character id occurs in the device id
     */
    private boolean matchDevice(int offset, int count)
    {
        boolean found = false;
        int pos = offset;

        try
        {
            String deviceCode = Util.deviceId();

            // Each entry is read as one skipped byte followed by five characters, trimmed and
            // looked for anywhere in the device id.
            while (pos < offset + count && !found)
            {
                pos++;
                String entryId = new String(data, pos, 5).trim();
                pos += 5;

                int position = deviceCode.indexOf(entryId);
                if (position != -1)
                {
                    found = true;
                }
            }
        }
        catch (Exception e)
        {
        }
        return found;
    }

    /**
     * Cancels and nulls the progress timer
     */
    private void cancelTimers()
    {
        // Stops only the status animation; the poll timer is handled by stop.
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }
        if (progressTask != null)
        {
            progressTask.cancel();
        }
        progressTimer = null;
        progressTask = null;
    }

    /**
     * Forces interruption of current download and resets UI
     */
    public final void abort()
    {
        // Marking the load cancelled makes the worker's loops and checks end early; the worker
        // resets state to 0 itself.
        if (state != 0)
        {
            state = 6;
        }

        cancelTimers();

        if (running)
        {
            // Polling is stopped as well, so no new load starts after an abort.
            stop(true);
        }

        // The screen is restored at once, without waiting for the worker to finish.
        controller.screen = controller.previousScreen;
        controller.refresh(true);
    }

    /**
     * Aborts the download on a STOP command while the loading mode 12 is active
     *
     * @param code type of the command chosen
     */
    public final void onSignal(byte code)
    {
        // STOP aborts only while mode 12, set by startProgressTimer, is still current.
        if (code == Command.STOP && Util.currentMode == 12)
        {
            abort();
        }
    }
}
