package org.daltalia.runtime.plugins.admin.jvmstatus.monitoring.sample;

import java.util.Map;

/**
 * Monitoring utility for disk IO.
 */
public interface DiskIOMonitor
{
    /** Metric name reads */
    public static final String READS = "reads";
    /** Metric name read_bytes */
    public static final String READ_BYTES = "read_bytes";
    /** Metric name writes */
    public static final String WRITES = "writes";
    /** Metric name write_bytes */
    public static final String WRITE_BYTES = "write_bytes";
    
    /**
     * Refresh all values.
     */
    void refresh();
    
    /**
     * Get the number of disk reads.
     * @return the number of disk reads
     */
    double getReads();
    
    /**
     * Get the number of bytes read by the disks.
     * @return the number of bytes read by the disks
     */
    double getReadBytes();
    
    /**
     * Get the number of disk writes.
     * @return the number of disk writes
     */
    double getWrites();
    
    /**
     * Get the number of bytes written to the disks.
     * @return the number of bytes written to the disks
     */
    double getWriteBytes();
    
    /**
     * Get the metrics as a map.
     * @return the metrics as a map.
     */
    Map<String, Double> toMap();
}
