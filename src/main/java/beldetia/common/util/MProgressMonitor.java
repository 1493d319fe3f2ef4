package beldetia.common.util;

/**
 * Follows the progress of a long task, such as an export.
 *
 */
public interface MProgressMonitor {
}
