/*
 * Sortable script entry with ID, name, evaluation type, instance count and a reference to its
 * first survey instance, ordered by raw name.
 */
package com.cylara.mobiaudit.dao;

import util.RequestUtil;

public class Script implements Comparable<Script> {
    private Integer evaluationTypeID;
    private Survey firstInstance;
    String id;
    int instances;
    String name;

    @Override
    public int compareTo(Script another) {
        return getName().compareTo(another.getName());
    }

    public Integer getEvaluationTypeID() {
        return evaluationTypeID;
    }

    public Survey getFirstInstance() {
        return firstInstance;
    }

    public String getId() {
        return id;
    }

    public int getInstances() {
        return instances;
    }

    public String getName() {
        return name;
    }

    /**
     * Applies RequestUtil.unescape to the name two times in a row.
     */
    public String getNameUnescaped() {
        return RequestUtil.unescape(RequestUtil.unescape(getName()));
    }

    /**
     * True only when the count is exactly 1 and the first instance is not a template. Because &&
     * short-circuits, firstInstance is read only when the count is 1, and it must be set then.
     */
    public boolean isWithOneInstanceThatIsNotTemplate() {
        return getInstances() == 1 && !getFirstInstance().isTemplate();
    }

    public void setEvaluationTypeID(final Integer evaluationTypeID) {
        this.evaluationTypeID = evaluationTypeID;
    }

    public void setFirstInstance(Survey firstInstance) {
        this.firstInstance = firstInstance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setName(String name) {
        this.name = name;
    }
}
