/*
 * Lets a class path scanning component provider receive the map of monitored class files, keyed by
 * file.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.res.impl.MonitorResource;

import java.io.File;
import java.util.Map;

public interface MonitoredClassPathScanningCandidateComponentProvider {
    void setMonitoredClasses(Map<File, MonitorResource> monitoredClasses);
}
