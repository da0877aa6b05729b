/*
 * Holds one payment record: a transaction id, the advert id it belongs to, an integer status and
 * the amount still due. Everything is filled through setters. Numbers stay 0 and the id stays null
 * until they are set.
 */
package com.gardelor.buysellxch.models;

/**
 * The payment state of an advert.
 */
public class TransactionObj {

    private String transactionid;
    private long adid;
    /**
     * A bare int with no named values here, so its meaning lives with whatever parses and reads
     * it.
     */
    private int status;
    private double amountDue;

    public String getTransactionid() { return transactionid; }
    public void setTransactionid(String transactionid) { this.transactionid = transactionid; }
    public long getAdid() { return adid; }
    public void setAdid(long adid) { this.adid = adid; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public double getAmountDue() { return amountDue; }
    public void setAmountDue(double amountDue) { this.amountDue = amountDue; }
}
