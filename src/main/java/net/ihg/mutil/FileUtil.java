package net.ihg.mutil;

/** The same helpers as net.ihg.util.FileUtil, under the name some callers import. */
public class FileUtil extends net.ihg.util.FileUtil {
}
