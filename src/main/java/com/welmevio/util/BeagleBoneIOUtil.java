/*
 * Drives Linux sysfs GPIO pins by filling shell command templates with a pin number and a value,
 * then running each one through /bin/sh. initGPIO prepares a pin in three steps. It exports the
 * pin when its directory is missing, rewrites the direction only when it differs from the request,
 * and for inputs sets the edge file to "both". setGPO then writes 1 or 0 to the pin's value file,
 * so it expects a pin already set up as an output. Each command is waited on, but its exit status
 * and output are not read.
 */
package com.welmevio.util;

import java.io.File;
import java.io.IOException;

import net.ihg.util.FileUtil;
import net.ihg.util.log.ClassLog;

public class BeagleBoneIOUtil
{
    private static final ClassLog log = ClassLog.getClassLog("[BB]");

    /**
     * Placeholders are substituted with String.replace. The edge template reuses ${direction} for
     * the edge value.
     */
    private static final String IO_EXPORT = "echo ${gpio} > /sys/class/gpio/export";
    private static final String IO_UNEXPORT = "echo ${gpio} > /sys/class/gpio/unexport";
    private static final String IO_DIRECTION = "echo ${direction} > /sys/class/gpio/gpio${gpio}/direction";
    private static final String IO_EDGE = "echo ${direction} > /sys/class/gpio/gpio${gpio}/edge";
    private static final String IO_SET_VALUE = "echo ${value} > /sys/class/gpio/gpio${gpio}/value";

    private static final void export(int gpioNumber) throws IOException
    {
        // For example, gpioNumber 60 yields "echo 60 > /sys/class/gpio/export".
        String command = IO_EXPORT.replace("${gpio}", "" + gpioNumber);

        execCommandAndExit(command);

        log.info("Exported GPIO[" + gpioNumber + "]");
    }

    private static final void unexport(int gpioNumber) throws IOException
    {
        String command = IO_UNEXPORT.replace("${gpio}", "" + gpioNumber);

        execCommandAndExit(command);
    }

    private static final void setDirection(int gpioNumber, boolean output) throws IOException
    {
        String command = IO_DIRECTION.replace("${gpio}", "" + gpioNumber);
        command = command.replace("${direction}", (output ? "out" : "in"));

        execCommandAndExit(command);
    }

    private static final void setEdge(int gpioNumber, String value) throws IOException
    {
        String command = IO_EDGE.replace("${gpio}", "" + gpioNumber);
        command = command.replace("${direction}", value);

        execCommandAndExit(command);
    }

    public static final void setGPO(int gpioNumber, boolean high) throws IOException
    {
        String command = IO_SET_VALUE.replace("${gpio}", "" + gpioNumber);
        // For pin 60 with high true, this gives "echo 1 > /sys/class/gpio/gpio60/value".
        command = command.replace("${value}", (high ? "1" : "0"));

        execCommandAndExit(command);
    }

    public static final void initGPIO(int gpioNumber, boolean out) throws IOException
    {
        File base = new File("/sys/class/gpio/gpio" + gpioNumber);

        boolean exists = base.exists();

        if (!exists)
        {
            export(gpioNumber);
        }

        // A null read counts as not "out", so a request for an output then always goes through
        // setDirection.
        String direction = FileUtil.fileToString(new File(base, "direction"));
        boolean isOut = direction != null && direction.startsWith("out");

        if (isOut != out)
        {
            setDirection(gpioNumber, out);
        }
        
        
        if(!out)
        {
            String content = FileUtil.fileToString(new File(base, "edge"));
            
            // The edge is rewritten only when the file was readable and its text does not start
            // with "edge"; for example, "none" leads to setEdge(n, "both").
            if(content != null && !content.startsWith("edge"))
            {
                setEdge(gpioNumber, "both");
            }
        }
    }

    // Runs the shell command and waits for it to finish
    private static void execCommandAndExit(String command) throws IOException
    {
        // Going through /bin/sh -c is what makes the ">" redirection in the templates work; the
        // process is started and waited on.
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);

        Process process = pb.start();
        try
        {
            process.waitFor();
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running: " + command);
        }
    }
}
