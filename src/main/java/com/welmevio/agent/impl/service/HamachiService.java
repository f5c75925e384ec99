/*
 * Keeps the local Hamachi client in line with settings (enabled, nickname, account) that arrive
 * through REST calls to fromXMap. fromXMap stores those settings and starts, replaces or wakes a
 * background HamachiDispatcher thread. On each cycle the thread runs the hamachi status command,
 * parses its "label: value" lines into variableMap and runs the handler stateMachine holds for the
 * reported status, or otherState. Handlers run hamachi commands through syncLaunchCommand, with
 * retry counters that fall back to a daemon restart. toXMap reports the parsed status back to API
 * callers.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.framework.impl.rest.APIRESTContext;
import com.welmevio.os.OSUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AdvanNetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.mutil.StringUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class HamachiService extends AbstractService {

    protected static final ClassLog log = ClassLogFactory.getLog("[HAMACHI_SERVICE]");
    /**
     * Scheduler used both for the one-minute kill watchdog in syncLaunchCommand and for running
     * asyncLaunchCommand callbacks.
     */
    private static final SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
    private static final String HAMACHI = "/usr/bin/hamachi";
    private static final String[] HAMACHI_LOGIN = new String[]{HAMACHI, "login"};
    private static final String[] HAMACHI_LOGOFF = new String[]{HAMACHI, "logoff"};
    private static final String[] HAMACHI_DAEMON_START = new String[]{"/etc/init.d/logmein-hamachi", "start"};
    private static final String[] HAMACHI_DAEMON_RESTART = new String[]{"/etc/init.d/logmein-hamachi", "restart"};
    /**
     * The last element is an empty placeholder. The logged-in handler copies the array and puts
     * the value there, or runs it unchanged when the wanted value is null.
     */
    private static final String[] HAMACHI_SET_NICK = new String[]{HAMACHI, "set-nick", ""};
    private static final String[] HAMACHI_ATTACH = new String[]{HAMACHI, "attach", ""};

    /**
     * Wanted values set by fromXMap; after each sync in the logged-in handler they are overwritten
     * with what hamachi reports.
     */
    private String nickname = null, account = null;

    /**
     * The keys below are the trimmed left-hand labels of hamachi's status output, as stored by
     * refreshVariableMap.
     */
    private static final String VERSION = "version";
    private static final String PID = "pid";
    private static final String STATUS = "status";
    private static final String CLIENT_ID = "client id";
    private static final String ADDRESS = "address";
    private static final String NICKNAME = "nickname";
    private static final String ACCOUNT = "lmi account";

    private static final Pattern emailPattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");

    private final HashMap<String, String> variableMap = new HashMap<>();
    /**
     * Keyed by the trimmed status value from getHamachiState; any status without an entry runs
     * otherState instead.
     */
    private final HashMap<String, Runnable> stateMachine = new HashMap<>();
    private Runnable otherState;

    /**
     * loginTries counts polls that are not logged in while enabled, and logoffTries counts logoff
     * attempts while disabled; each resets when it triggers a daemon restart.
     */
    private int loginTries = 0, logoffTries = 0;
    private HamachiDispatcher dispatcher = null;

    @Override
    public void onInit() {
        super.onInit();
        // Tries 1 to 4 run a login and the fifth restarts the daemon and resets the counter, so
        // with steady offline polls the pattern is login ×4, restart, login ×4, restart.
        this.stateMachine.put("offline", () -> {
            log.info("Hamachi status: 'offline'");
            if (this.enabled) {
                this.loginTries++;
                if (this.loginTries == 5) {
                    this.loginTries = 0;
                    this.syncLaunchCommand(HAMACHI_DAEMON_RESTART);
                } else {
                    this.syncLaunchCommand(HAMACHI_LOGIN);
                }
            }
        });
        // While enabled no new login is sent, because one is already in progress; only the counter
        // advances toward a restart. While disabled, logoff is tried four times and the fifth
        // attempt restarts the daemon.
        this.stateMachine.put("logging in", () -> {
            log.info("Hamachi status: 'logging in'");
            if (this.enabled) {
                this.loginTries++;
                if (this.loginTries == 5) {
                    this.loginTries = 0;
                    this.syncLaunchCommand(HAMACHI_DAEMON_RESTART);
                }
            } else {
                this.loginTries = 0;
                this.logoffTries++;
                if (this.logoffTries < 5) {
                    this.syncLaunchCommand(HAMACHI_LOGOFF);
                } else {
                    this.logoffTries = 0;
                    this.syncLaunchCommand(HAMACHI_DAEMON_RESTART);
                }
            }
        });
        this.stateMachine.put("logged in", () -> {
            this.loginTries = 0;
            log.info("Hamachi status: 'logged in'");
            try {
                // Re-read the status so the nickname and account comparisons below use the values
                // hamachi holds now.
                this.refreshVariableMap();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            if (!this.enabled) {
                this.logoffTries++;
                if (this.logoffTries < 5) {
                    this.syncLaunchCommand(HAMACHI_LOGOFF);
                } else {
                    this.logoffTries = 0;
                    this.syncLaunchCommand(HAMACHI_DAEMON_RESTART);
                }
            } else {
                if (StringUtil.compare(this.nickname, this.variableMap.get(NICKNAME)) != 0) {
                    log.info("Updating nickname to " + this.nickname);
                    if (this.nickname != null) {
                        String[] cmd = Arrays.copyOf(HAMACHI_SET_NICK, HAMACHI_SET_NICK.length);
                        cmd[HAMACHI_SET_NICK.length - 1] = this.nickname;
                        this.syncLaunchCommand(cmd);
                    } else {
                        this.syncLaunchCommand(HAMACHI_SET_NICK);
                    }
                    try {
                        // Pause so the nickname change is applied before the account command and
                        // the final re-read.
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    log.info("Not updating nickname");
                }
                if (StringUtil.compare(this.account, this.variableMap.get(ACCOUNT) != null ? this.variableMap.get(ACCOUNT).replaceAll(" \\(pending\\)", "") : null) != 0) {
                    if (this.account != null) {
                        log.info("Updating account to " + this.account);
                        String[] cmd = Arrays.copyOf(HAMACHI_ATTACH, HAMACHI_ATTACH.length);
                        cmd[HAMACHI_ATTACH.length - 1] = this.account;
                        this.syncLaunchCommand(cmd);
                    } else {
                        this.syncLaunchCommand(HAMACHI_ATTACH);
                    }
                } else {
                    log.info("Not updating account");
                }
                // Re-read after the commands and adopt the reported nickname and account as the
                // wanted values. On later polls the comparisons then match, and nothing is resent
                // until fromXMap sets new values.
                try {
                    Thread.sleep(1000);
                    this.refreshVariableMap();
                    this.nickname = this.variableMap.get(NICKNAME);
                    this.account = this.variableMap.get(ACCOUNT) != null ? this.variableMap.get(ACCOUNT).replaceAll(" \\(pending\\)", "") : null;
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Also runs when no status could be read: getHamachiStatus then returns an empty list,
        // getHamachiState yields "", and "" has no entry in stateMachine.
        this.otherState = () -> {
            log.info("Hamachi status: 'other'");
            if (this.enabled) {
                this.syncLaunchCommand(HAMACHI_DAEMON_RESTART);
            }
        };
    }

    /**
     * Runs the command and blocks until it exits or the watchdog kills it after one minute. It
     * returns false only when stdout contains "failed" or an IO or interrupt error occurs; error
     * output still returns true. Every call here ignores the result.
     */
    private boolean syncLaunchCommand(final String[] cmd) {
        try {
            log.info("Executing: " + Arrays.asList(cmd).stream().collect(Collectors.joining(" ")));
            Process p = OSUtil.runOSCommandXX(cmd);
            ScheduledFuture<Process> f = ss.scheduleTask(p::destroyForcibly, 1, TimeUnit.MINUTES);
            p.waitFor();
            String errOutput = null;
            // The watchdog has not fired, so the process ended by itself; cancelling keeps the
            // watchdog from killing it later.
            if (!f.isDone()) {
                f.cancel(true);
            } else {
                // the watchdog already fired and killed the process
                errOutput = "Operation timed out";
            }
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // ready() reads stderr only if data is already buffered. Otherwise errOutput stays
            // null, or holds the timeout text when the watchdog fired.
            if (err.ready()) {
                errOutput = err.lines().collect(Collectors.joining(" "));
            }
            String strcmd = Arrays.asList(cmd).stream().collect(Collectors.joining(" "));
            if (!StringUtil.isBlank(errOutput)) {
                log.error(strcmd + " error output " + errOutput);
                AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR,
                        strcmd + " failed with output: " + errOutput,
                        new Exception(strcmd + " failed with output: " + errOutput)), true, 60 * 1000L);
                return true;
            }
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String output = null;
            // As with stderr, stdout is read only when data is already buffered; otherwise output
            // stays null and is logged as "null".
            if (out.ready()) {
                output = out.lines().collect(Collectors.joining(" "));
            }
            log.info(strcmd + " output " + output);
            AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, strcmd + " completed with output: " + output, null), true, 60 * 1000L);
            if (output != null && (output.contains("failed") || output.contains("failed,"))) {
                return false;
            } else {
                return true;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Schedules the command on the scheduler with zero delay and returns the future at once. The
     * callback has no timeout and reads all of stderr before stdout. It uses the same rules as
     * syncLaunchCommand: error output returns true, and "failed" in stdout returns false.
     */
    private ScheduledFuture<?> asyncLaunchCommand(final String[] cmd) {
        return ss.scheduleTask(new SchedulerServiceCallback() {
            @Override
            public String getName() {
                return "Hamachi async command launch";
            }

            @Override
            public boolean callback() {
                try {
                    log.info("Executing: " + Arrays.asList(cmd).stream().collect(Collectors.joining(" ")));
                    BufferedReader[] io = OSUtil.runOSCommandX(cmd);
                    String errOutput = io[1].lines().collect(Collectors.joining(" "));
                    String strcmd = Arrays.asList(cmd).stream().collect(Collectors.joining(" "));
                    if (!StringUtil.isBlank(errOutput)) {
                        log.error(strcmd + " error output " + errOutput);
                        AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR,
                                strcmd + " failed with output: " + errOutput,
                                new Exception(strcmd + " failed with output: " + errOutput)), true, 60 * 1000L);
                        return true;
                    }
                    String output = io[0].lines().collect(Collectors.joining(" "));
                    log.info(strcmd + " output " + output);
                    AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, strcmd + " completed with output: " + output, null), true, 60 * 1000L);
                    if (output != null && output.contains("failed")) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public Map toXMap() {
        Map m = new LinkedHashMap<>();
        // Status is filled in only for REST calls that are not persist operations; in every other
        // case the map is returned empty.
        if (APIRESTContext.getGlobal().isCall() && !APIRESTContext.getGlobal().isPersistOp()) {
            XMLMarshallableUtil.setBoolean(m, "enabled", this.enabled);
            XMLMarshallableUtil.setString(m, VERSION, this.variableMap.get(VERSION));
            XMLMarshallableUtil.setString(m, PID, this.variableMap.get(PID));
            XMLMarshallableUtil.setString(m, STATUS, this.variableMap.get(STATUS));
            XMLMarshallableUtil.setString(m, "client_id", this.variableMap.get(CLIENT_ID));
            XMLMarshallableUtil.setString(m, ADDRESS, this.variableMap.get(ADDRESS));
            XMLMarshallableUtil.setString(m, NICKNAME, this.variableMap.get(NICKNAME));
            XMLMarshallableUtil.setString(m, "lmi_account", this.variableMap.get(ACCOUNT));
        }
        return m;
    }
    
    public void refreshVariableMap() throws IOException, InterruptedException {
        List<String> output = this.getHamachiStatus();
        this.variableMap.clear();
        output.stream().map(x -> x.split(":")).map(Arrays::asList).forEach(x -> {
            String key = x.get(0);
            this.variableMap.put(key.trim(), x.subList(1, x.size()).stream().collect(Collectors.joining(":")).trim());
        });
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        boolean isAPICall = APIRESTContext.getGlobal().isCall();
        // Non-API calls leave both the settings and the dispatcher untouched.
        if (isAPICall) {
            super.fromXMap(m);
            this.enabled = XMLMarshallableUtil.getBoolean(m, "enabled", false);
            this.nickname = XMLMarshallableUtil.getString(m, NICKNAME, null);
            this.account = XMLMarshallableUtil.getString(m, "lmi_account", null);
            String currentAccount = this.variableMap.get(ACCOUNT);
            Matcher matcher = emailPattern.matcher(currentAccount != null ? currentAccount : "");
            // The revert applies only when hamachi already reports an email-like account and the
            // requested one differs. A pending account fails the anchored pattern, so it can still
            // be replaced.
            if (matcher.find() && StringUtil.compare(this.account, this.variableMap.get(ACCOUNT)) != 0) {
                this.account = this.variableMap.get(ACCOUNT);
                AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR,
                        "Once set, the account can't be changed from advannet, it must be unattach from the logmein webpage. Reverting change...",
                        new Exception("Once set, the account can't be changed from advannet, it must be unattach from the logmein webpage. Reverting change...")), true, 60 * 1000L);
            }
            // A dispatcher is started only when enabled. A dispatcher that is already running
            // keeps going after a disable, so its handlers can log off.
            if (this.enabled) {
                if (this.dispatcher == null) {
                    this.dispatcher = new HamachiDispatcher();
                    this.dispatcher.start();
                } else if (!this.dispatcher.isAlive()) {
                    this.dispatcher.shutdown();
                    this.dispatcher = new HamachiDispatcher();
                    this.dispatcher.start();
                }
            }
            // The wait is reset to 5 s and the thread is woken from its wait, so new settings act
            // on the next cycle instead of after a long backoff.
            if(this.dispatcher != null){
                this.dispatcher.resetWaitTime();
                synchronized (this.dispatcher){
                    this.dispatcher.notify();
                }
            }
        }
    }

    /**
     * Runs hamachi with no arguments. Any stderr text is reported and gives an empty list, and so
     * does a first stdout line saying the daemon is not running.
     */
    private List<String> getHamachiStatus() throws IOException, InterruptedException {
        BufferedReader[] io = OSUtil.runOSCommandX(HAMACHI);
        ArrayList<String> output = new ArrayList<>();
        String errOutput = null;
        errOutput = io[1].lines().collect(Collectors.joining(" "));
        if (!StringUtil.isBlank(errOutput)) {
            log.error("Hamachi status error: " + errOutput);
            AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR, errOutput, new Exception(errOutput)), true, 60 * 1000L);
            return new ArrayList<>();
        }
        io[0].lines().forEach(output::add);
        if(!output.isEmpty() && "Hamachi does not seem to be running".equals(output.get(0))){
            return new ArrayList<>();
        }
        return output;
    }

    private String getHamachiState() throws IOException, InterruptedException {
        // Keeps every line containing "status" and takes only the text between its first and
        // second colon. Several matching lines are concatenated.
        return this.getHamachiStatus().stream().filter(x -> x.contains(STATUS)).map(x -> x.split(":")[1]).collect(Collectors.joining("")).trim();
    }

    private class HamachiDispatcher extends Thread {

        /**
         * Checked once per loop pass, so a pass already under way finishes before the thread
         * stops.
         */
        private boolean shutdown = false;
        private int waitTime = 5000;

        public HamachiDispatcher() {
            super("Welmevio.AdvanNet.HamachiDispatcher");
        }

        /**
         * Sets the flag and wakes the thread if it is waiting, so the loop can end without waiting
         * out the current interval.
         */
        public synchronized void shutdown() {
            this.shutdown = true;
            synchronized (this){
                this.notify();
            }
        }

        public void resetWaitTime(){
            this.waitTime = 5000;
        }
        
        @Override
        public void run() {
            // IO errors and interrupts are only logged and the loop goes on. An IO error still
            // waits; an interrupt during the wait skips that cycle's doubling.
            while (!this.shutdown) {
                try {
                    try {
                        refreshVariableMap();
                        String state = getHamachiState();
                        stateMachine.getOrDefault(state, otherState).run();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    synchronized (this){
                        // Ends early when fromXMap or shutdown calls notify on this thread object.
                        this.wait(this.waitTime);
                    }
                    // Doubling from 5000 ms gives 10 000, 20 000 and so on up to 1 280 000. That
                    // value is still below 1 800 000, so it doubles once more to 2 560 000 and
                    // then stays there until resetWaitTime is called.
                    if (this.waitTime < (30 * 60 * 1000)) {
                        this.waitTime *= 2;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
