/*
 * Filters logging through a delegate LambdaLogger using level thresholds that can change at
 * runtime. Subclasses answer evaluateLevel for each level and can use the shared enabled and
 * forbidden sets with decideLogging. Each instance caches the answers in enabledLevels and
 * recomputes them all the first time it is asked after updateCounter rises above the value it last
 * saw. startUpdater schedules an EnablementConfigReader task and records the supplier of the
 * enablement setting. Fatal calls always reach the delegate, error through trace are gated by the
 * cached thresholds, and the isXEnabled checks need both the delegate and the threshold to agree.
 */
package com.torlelin.logging;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;

public abstract class ThresholdLogger implements LambdaLogger {

    //note the same lists are used for all threads
    protected static final AtomicReference<Set<Object>> enabledTypes = new AtomicReference<>(new HashSet<>());
    /**
     * Each set sits in an AtomicReference so a whole set can be swapped in one step. Types,
     * packages and names each have an enabled and a forbidden set.
     */
    protected static final AtomicReference<Set<Object>> forbiddenTypes = new AtomicReference<>(new HashSet<>());
    protected static final AtomicReference<Set<Object>> enabledPackages = new AtomicReference<>(new HashSet<>());
    protected static final AtomicReference<Set<Object>> forbiddenPackages = new AtomicReference<>(new HashSet<>());
    protected static final AtomicReference<Set<Object>> enabledNames = new AtomicReference<>(new HashSet<>());
    protected static final AtomicReference<Set<Object>> forbiddenNames = new AtomicReference<>(new HashSet<>());
    
    //if an instance of ThresholdLogger sees that the counter was increased, it triggers re-calculation
    protected static final AtomicLong updateCounter = new AtomicLong(-1);

    /**
     * Ensures the updater task is scheduled at most once per loaded class.
     */
    private static final AtomicBoolean updaterStarted = new AtomicBoolean(false);

    /**
     * Maps log4j level values to names in ascending order, from ALL (lowest) to FATAL (highest);
     * tailMap relies on this to select a level and everything above it.
     */
    final static SortedMap<Integer, String> levelNames;

    static {
        levelNames = new TreeMap<>();
        levelNames.put(Level.ALL_INT, "all");
        levelNames.put(Level.TRACE_INT, "trace");
        levelNames.put(Level.DEBUG_INT, "debug");
        levelNames.put(Level.INFO_INT, "info");
        levelNames.put(Level.WARN_INT, "warn");
        levelNames.put(Level.ERROR_INT, "error");
        levelNames.put(Level.FATAL_INT, "fatal");
    }
    
    /**
     * Obtained through whatever factory AbstractLambdaLogger resolves when this class is
     * initialised.
     */
    final static AbstractLambdaLogger logger = AbstractLambdaLogger.getLogger(ThresholdLogger.class);

    /**
     * Static and shared by all instances; replaced on every startUpdater call, even though the
     * task is scheduled only once.
     */
    static Supplier<String> updateSupplier = null;

    /**
     * Both this and updateCounter start at -1, so until the counter is first raised, isEnabledAt
     * finds enabledLevels empty and reports every gated level disabled. In that state error, warn,
     * info, debug and trace are dropped while fatal still passes. An instance created after the
     * counter reached 3 recomputes on its first call, because -1 < 3.
     */
    private long lastSeenCounter = -1;
    private Set<Integer> enabledLevels = new TreeSet<>();




    /**
     * Only the first call schedules the task, with a 5 second initial delay and a 30 second repeat
     * delay; later calls just swap in the new supplier.
     */
    public static void startUpdater(Supplier<String> updateSupplier) {
        ThresholdLogger.updateSupplier = updateSupplier;
        
        if (updaterStarted.getAndSet(true)) // already running
            return;
        
        TaskExecutor.getInstance().scheduleWithFixedDelay(ThresholdLogger.class.getSimpleName() + " updater",  new EnablementConfigReader(), 5, 30, TimeUnit.SECONDS);
    }

    public abstract ThresholdLogger getLogger(String name);
    public abstract ThresholdLogger getLogger(Object object);
    /**
     * Creates a new ThresholdClassLogger on each call; nothing is cached.
     */
    public static ThresholdLogger getLogger(Class<?> cls) { return new ThresholdClassLogger(cls);}




    /**
     * Returns false at once when either set is empty. Otherwise it intersects a copy of left, so
     * retainAll never modifies the shared sets passed in.
     */
    private static <O, T extends O> boolean hasOverlap(Set<O> left, Set<T> right){
        if(left.isEmpty() || right.isEmpty()){
            return false;
        }
        Set<O> all = new HashSet<>(left);
        all.retainAll(right);
        return !all.isEmpty();
    }

    /**
     * Forbidden wins over enabled: a source attribute present in both sets yields
     * LOGGING_FORBIDDEN. A source with no match in either set yields LOGGING_DONT_KNOW, leaving
     * the decision to the caller.
     */
    static <O, T extends O> LoggingState decideLogging(
            Set<O> enabledAttributes,
            Set<O> forbiddenAttributes,
            Set<T> sourceAttributes
    ){
        if(hasOverlap(forbiddenAttributes, sourceAttributes)){
            return LoggingState.LOGGING_FORBIDDEN;
        }else if(hasOverlap(enabledAttributes, sourceAttributes)){
            return LoggingState.LOGGING_ENABLED;
        }else{
            return LoggingState.LOGGING_DONT_KNOW;
        }
    }

    /**
     * Pairs the pattern with the given level and every higher one in levelNames: for WARN_INT the
     * tail map holds warn, error and fatal, giving three pairs. A level value absent from the map
     * still works, starting at the next higher key.
     */
    static Collection<Pair<PatternKey, Integer>> levelPairs(String pattern, int level){
        return levelPairs(levelNames.tailMap(level), pattern);
    }

    static Collection<Pair<PatternKey, Integer>> levelPairs(
            final Map<Integer, String> levels,
            final String pattern
    ){
        final List<Pair<PatternKey, Integer>> result = new ArrayList<>(levels.size());

        for(final Map.Entry<Integer, String> levelEntry: levels.entrySet()){
            result.add(levelPair(pattern, levelEntry.getKey()));
        }

        return result;

    }

    static Pair<PatternKey, Integer> levelPair(String pattern, Integer level){
        return Pair.of(new PatternKey(pattern), level);
    }

    /**
     * In this class evaluateLevel is called only from isEnabledAt, while holding this instance's
     * lock, once per level per counter update.
     */
    protected abstract boolean evaluateLevel(int level);
    protected abstract LambdaLogger delegate();

    /**
     * Fatal messages bypass the thresholds and depend only on the delegate's own level.
     */
    @Override public void fatal(Object object) {
        delegate().fatal(object);
    }

    @Override public void fatal(Object object, Throwable t) {
        delegate().fatal(object, t);
    }

    @Override public void fatalLazy(Supplier<?> supplier) {
        delegate().fatalLazy(supplier);
    }

    @Override public void fatalLazy(Supplier<?> supplier, Throwable t) {
        delegate().fatalLazy(supplier, t);

    }

    @Override public void fatal(Object... messages) {
        delegate().fatal(messages);
    }

    @Override public void fatal(Throwable t, Object... messages) {
        delegate().fatal(t, messages);
    }

    @Override public void error(Object object) {
        // Level.ERROR_INT is error, matching the levelNames table; the other levels use their
        // values from it too.
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().error(object);
        }
    }

    @Override public void error(Object object, Throwable t) {
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().error(object, t);
        }
    }

    @Override public void errorLazy(Supplier<?> supplier) {
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().errorLazy(supplier);
        }
    }

    @Override public void errorLazy(Supplier<?> supplier, Throwable t) {
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().errorLazy(supplier, t);
        }
    }

    @Override public void error(Object... messages) {
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().error(messages);
        }
    }

    @Override public void error(Throwable t, Object... messages) {
        if(isEnabledAt(Level.ERROR_INT)){
            delegate().error(t, messages);
        }
    }

    @Override public void warn(Object object) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warn(object);
        }
    }

    @Override public void warn(Object object, Throwable t) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warn(object, t);
        }
    }

    @Override public void warnLazy(Supplier<?> supplier) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warnLazy(supplier);
        }
    }

    @Override public void warnLazy(Supplier<?> supplier, Throwable t) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warnLazy(supplier, t);
        }
    }

    @Override public void warn(Object... messages) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warn(messages);
        }
    }

    @Override public void warn(Throwable t, Object... messages) {
        if(isEnabledAt(Level.WARN_INT)){
            delegate().warn(t, messages);
        }
    }

    /**
     * Callers that test isXEnabled before building a message skip the work when either the
     * delegate or the threshold would drop it. The logging methods themselves check only the
     * threshold and leave the level check to the delegate.
     */
    @Override public boolean isInfoEnabled() {
        return delegate().isInfoEnabled() && isEnabledAt(Level.INFO_INT);
    }

    @Override public void info(Object object) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().info(object);
        }
    }

    @Override public void info(Object object, Throwable t) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().info(object, t);
        }
    }

    @Override public void info(Supplier<?> supplier) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().info(supplier);
        }
    }

    @Override public void infoLazy(Supplier<?> supplier, Throwable t) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().infoLazy(supplier,t);
        }
    }

    @Override
    public void info(Object... messages) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().info(messages);
        }
    }

    @Override public void info(Throwable t, Object... messages) {
        if(isEnabledAt(Level.INFO_INT)){
            delegate().info(t, messages);
        }

    }

    @Override public boolean isDebugEnabled() {
        return delegate().isDebugEnabled() && isEnabledAt(Level.DEBUG_INT);
    }
    
    @Override public void debug(Object object) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debug(object);
        }
    }

    @Override public void debug(Object object, Throwable t) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debug(object, t);
        }
    }

    @Override public void debugLazy(Supplier<?> supplier) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debugLazy(supplier);
        }
    }

    @Override public void debugLazy(Supplier<?> supplier, Throwable t) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debugLazy(supplier, t);
        }
    }

    @Override public void debug(Object... messages) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debug(messages);
        }
    }

    @Override public void debug(Throwable t, Object... messages) {
        if(isEnabledAt(Level.DEBUG_INT)){
            delegate().debug(t, messages);
        }
    }

    @Override public boolean isTraceEnabled() {
        return delegate().isTraceEnabled() && isEnabledAt(Level.TRACE_INT);
    }

    @Override public void trace(Object object) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().trace(object);
        }
    }

    @Override public void trace(Object object, Throwable t) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().trace(object, t);
        }
    }

    @Override public void traceLazy(Supplier<?> supplier) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().traceLazy(supplier);
        }
    }

    @Override public void traceLazy(Supplier<?> supplier, Throwable t) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().traceLazy(supplier, t);
        }
    }

    @Override public void trace(Object... messages) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().trace(messages);
        }
    }

    @Override public void trace(Throwable t, Object... messages) {
        if(isEnabledAt(Level.TRACE_INT)){
            delegate().trace(t, messages);
        }
    }

    // re-evaluates the level once the update counter moved past the last seen value, otherwise answers from the cached levels
    private boolean isEnabledAt(int level) {
        // The unsynchronised comparison keeps the common path lock-free. Under the lock the
        // counter is read again and kept in counterValue, so a rise that happens during evaluation
        // is left for the next call instead of being marked as seen.
        if(lastSeenCounter < updateCounter.get()) {
            synchronized (this) {
                long counterValue = updateCounter.get();
                if (lastSeenCounter < counterValue) {
                    // Every level is recomputed, not only the requested one, so later calls for
                    // other levels are answered from the cache. The requested level is evaluated
                    // last and its result returned directly.
                    for (Integer otherLevel : levelNames.keySet()) {
                        if (otherLevel != level) {
                            if (evaluateLevel(otherLevel)) {
                                enabledLevels.add(otherLevel);
                            } else {
                                enabledLevels.remove(otherLevel);
                            }
                        }
                    }
                    boolean result = evaluateLevel(level);
                    if (result) {
                        enabledLevels.add(level);
                    } else {
                        enabledLevels.remove(level);
                    }
                    lastSeenCounter = counterValue;
                    return result;
                }
            }
        }
        
        return enabledLevels.contains(level);
    }
}
