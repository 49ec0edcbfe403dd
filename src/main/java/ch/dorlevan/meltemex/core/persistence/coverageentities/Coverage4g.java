package ch.dorlevan.meltemex.core.persistence.coverageentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Local 4G coverage cell, in the layout of Coverage2g and Coverage3g.
 */
public class Coverage4g extends Entity {
    /**
     * The id column, stored as a string.
     */
    @Column(id=true, name="key", type=Column.Type.String)
    private static final Object KEY = new Object();

    /**
     * Field and column names differ: NEW_TIME is stored as last_touch.
     */
    @Column(name="last_touch", type=Column.Type.Integer)
    private static final Object NEW_TIME = new Object();

    /**
     * Only the level and bounding-box tokens are public. The sum and count tokens stay private to
     * this class.
     */
    @Column(name="level", type=Column.Type.Integer)
    public static final Object LEVEL = new Object();

    @Column(name="level_index", type=Column.Type.Integer)
    public static final Object LEVEL_INDEX = new Object();

    @Column(name="left", type=Column.Type.Integer)
    public static final Object LEFT = new Object();

    @Column(name="right", type=Column.Type.Integer)
    public static final Object RIGHT = new Object();

    @Column(name="top", type=Column.Type.Integer)
    public static final Object TOP = new Object();

    @Column(name="bottom", type=Column.Type.Integer)
    public static final Object BOTTOM = new Object();

    /**
     * Old and new sums and counts are separate columns. Updating one set does not touch the other.
     */
    @Column(name="sum_coverage_old", type=Column.Type.Double)
    private static final Object SUM_COVERAGE_OLD = new Object();

    @Column(name="num_coverage_old", type=Column.Type.Integer)
    private static final Object NUM_COVERAGE_OLD = new Object();

    @Column(name="longitude_sum_old", type=Column.Type.Double)
    private static final Object LONGITUDE_SUM_OLD = new Object();

    @Column(name="latitude_sum_old", type=Column.Type.Double)
    private static final Object LATITUDE_SUM_OLD = new Object();

    @Column(name="sum_coverage_new", type=Column.Type.Double)
    private static final Object SUM_COVERAGE_NEW = new Object();

    @Column(name="num_coverage_new", type=Column.Type.Integer)
    private static final Object NUM_COVERAGE_NEW = new Object();

    @Column(name="longitude_sum_new", type=Column.Type.Double)
    private static final Object LONGITUDE_SUM_NEW = new Object();

    @Column(name="latitude_sum_new", type=Column.Type.Double)
    private static final Object LATITUDE_SUM_NEW = new Object();

    /**
     * Each getter casts the stored object, so a value of a different type throws
     * ClassCastException.
     */
    public Integer getBottom()
    {
        return (Integer)get(BOTTOM);
    }
    
    public String getKey()
    {
        return (String)get(KEY);
    }
    
    public Double getLatitudeSumNew()
    {
        return (Double)get(LATITUDE_SUM_NEW);
    }
    
    public Double getLatitudeSumOld()
    {
        return (Double)get(LATITUDE_SUM_OLD);
    }
    
    public Integer getLeft()
    {
        return (Integer)get(LEFT);
    }
    
    public Integer getLevel()
    {
        return (Integer)get(LEVEL);
    }
    
    public Integer getLevelIndex()
    {
        return (Integer)get(LEVEL_INDEX);
    }
    
    public Double getLongitudeSumNew()
    {
        return (Double)get(LONGITUDE_SUM_NEW);
    }
    
    public Double getLongitudeSumOld()
    {
        return (Double)get(LONGITUDE_SUM_OLD);
    }
    
    /**
     * Reads the last_touch column as an Integer.
     */
    public Integer getNewTime()
    {
        return (Integer)get(NEW_TIME);
    }
    
    public Integer getNumCoverageNew()
    {
        return (Integer)get(NUM_COVERAGE_NEW);
    }
    
    public Integer getNumCoverageOld()
    {
        return (Integer)get(NUM_COVERAGE_OLD);
    }
    
    public Integer getRight()
    {
        return (Integer)get(RIGHT);
    }
    
    public Double getSumCoverageNew()
    {
        return (Double)get(SUM_COVERAGE_NEW);
    }
    
    public Double getSumCoverageOld()
    {
        return (Double)get(SUM_COVERAGE_OLD);
    }
    
    public Integer getTop()
    {
        return (Integer)get(TOP);
    }
    
    /**
     * Each setter stores the value under its column token; the declared column type must match the
     * boxed type passed in.
     */
    public void setBottom(Integer value)
    {
        set(BOTTOM, value);
    }
    
    public void setKey(String value)
    {
        set(KEY, value);
    }
    
    public void setLatitudeSumNew(Double value)
    {
        set(LATITUDE_SUM_NEW, value);
    }
    
    public void setLatitudeSumOld(Double value)
    {
        set(LATITUDE_SUM_OLD, value);
    }
    
    public void setLeft(Integer value)
    {
        set(LEFT, value);
    }
    
    public void setLevel(Integer value)
    {
        set(LEVEL, value);
    }
    
    public void setLevelIndex(Integer value)
    {
        set(LEVEL_INDEX, value);
    }
    
    public void setLongitudeSumNew(Double value)
    {
        set(LONGITUDE_SUM_NEW, value);
    }
    
    public void setLongitudeSumOld(Double value)
    {
        set(LONGITUDE_SUM_OLD, value);
    }

    public void setNewTime(Integer value)
    {
        set(NEW_TIME, value);
    }
    
    public void setNumCoverageNew(Integer value)
    {
        set(NUM_COVERAGE_NEW, value);
    }
    
    public void setNumCoverageOld(Integer value)
    {
        set(NUM_COVERAGE_OLD, value);
    }

    public void setRight(Integer value)
    {
        set(RIGHT, value);
    }
    
    public void setSumCoverageNew(Double value)
    {
        set(SUM_COVERAGE_NEW, value);
    }
    
    public void setSumCoverageOld(Double value)
    {
        set(SUM_COVERAGE_OLD, value);
    }
    
    public void setTop(Integer value)
    {
        set(TOP, value);
    }
}
