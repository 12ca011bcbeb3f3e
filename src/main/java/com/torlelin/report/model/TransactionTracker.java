package com.torlelin.report.model;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Tracks open transactions by trimmed name and writes the finished ones to the summary file.
 */
public class TransactionTracker {
    /**
     * Maps the name of the transaction to the start time
     */
    private Map<String, Long> startTimes = new HashMap<>();

    /**
     * Start the transaction
     *
     * @param transName, the name of the transaction
     */
    public void start(String transName) {
        if (transName == null || transName.trim().isEmpty()) {
            throw new IllegalArgumentException("Transaction name is empty");
        }
        transName = transName.trim();

        // Starting a transaction that is already running keeps its first start time.
        if (!startTimes.containsKey(transName)) {
            startTimes.put(transName, Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Stop the transaction
     *
     * @param transName, the name of the transaction
     * @return {@link TransactionRecord} contains all the transaction info, or null if it was not started
     * @throws IllegalArgumentException if transaction name is null, empty or only blank
     */
    private TransactionRecord stopTransaction(String transName) {
        if (transName == null || transName.trim().isEmpty()) {
            throw new IllegalArgumentException("Transaction name is empty");
        }
        transName = transName.trim();

        // Stopping a transaction that was never started returns null instead of failing.
        if (!startTimes.containsKey(transName)) {
            return null;
        }

        // Removing the entry means each start is recorded at most once.
        long startTime = startTimes.remove(transName);
        long endTime = Calendar.getInstance().getTimeInMillis();
        return new TransactionRecord(transName, startTime, endTime);
    }

    /**
     * @param transName, the name of the transaction
     * @return whether the transaction was started
     */
    public boolean isTransactionStarted(String transName) {
        if (transName == null || transName.trim().isEmpty()) {
            return false;
        }
        transName = transName.trim();
        return startTimes.containsKey(transName);

    }

    /**
     * Stop the transaction, and save all the transaction info to, the transaction summary file. ({@value
     * com.torlelin.report.model.TransactionSummaryWriter#SUMMARY_FILE_NAME})
     *
     * @param resultsDir to save the transaction summary file
     * @param transName,
     *            the transaction name
     */
    public void saveTransaction(File resultsDir, String transName) {
        // A transaction that is not running writes nothing, and no summary file is touched.
        TransactionRecord record = stopTransaction(transName);
        if (record == null) {
            return;
        }
        TransactionSummaryWriter writer = new TransactionSummaryWriter(resultsDir);
        writer.addRecord(record);
        writer.save();
    }

    /**
     * Stop all transactions, and save all the transaction info to, the transaction summary file. ({@value
     * com.torlelin.report.model.TransactionSummaryWriter#SUMMARY_FILE_NAME})
     *
     * @param resultsDir to save the transaction summary file
     */
    public void saveAll(File resultsDir) {
        if (startTimes.isEmpty()) {
            return;
        }
        TransactionSummaryWriter writer = new TransactionSummaryWriter(resultsDir);
        // The names are copied first because stopTransaction removes entries from startTimes while
        // the loop runs.
        for (String transName : new HashSet<String>(startTimes.keySet())) {
            writer.addRecord(stopTransaction(transName));
        }
        writer.save();
    }
}
