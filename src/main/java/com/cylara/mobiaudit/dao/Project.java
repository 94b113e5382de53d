/*
 * Sortable record for a project: its ID, name, instance and sample-point counts, and closed and
 * replicable flags. compareTo orders projects by the raw name string.
 */
package com.cylara.mobiaudit.dao;

import util.RequestUtil;

public class Project implements Comparable<Project> {
    boolean closed;
    boolean hasReplicable;

    String id;
    int instanceCount;
    String name;
    int samplePoints;


    /**
     * Uses String.compareTo, so ordering is case-sensitive by UTF-16 code unit: "Zeta" sorts
     * before "alpha".
     */
    @Override
    public int compareTo(Project another) {

        return getName().compareTo(another.getName());
    }

    public String getId() {
        return id;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public String getName() {
        return name;
    }

    /**
     * The display form passes the stored name through RequestUtil.unescape, while getName returns
     * it as stored.
     */
    public String getNameUnescaped() {
        return RequestUtil.unescape(name);
    }

    public int getSamplePoints() {
        return samplePoints;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isHasReplicable() {
        return hasReplicable;
    }

    public void setClosed(boolean isClosed) {
        this.closed = isClosed;
    }

    public void setHasReplicable(boolean hasReplicable) {
        this.hasReplicable = hasReplicable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstanceCount(int instances) {
        this.instanceCount = instances;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSamplePoints(int samplePoints) {
        this.samplePoints = samplePoints;
    }
}
