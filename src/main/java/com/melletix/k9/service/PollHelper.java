/*
 * Lazily created single instance that keeps each account's next poll time in milliseconds.
 * schedulePoll sets or clears an account's entry, getPollingAccounts lists the accounts that have
 * one, and getPollTime reads it.
 */
package com.melletix.k9.service;

import com.melletix.k9.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class to store poll times of all currently available accounts
 */
public class PollHelper {

    private static PollHelper instance = null;

    private Map<Account, Long> pollTimes;

    public static PollHelper getInstance() {
        if (instance == null) {
            instance = new PollHelper();
        }
        return instance;
    }

    private PollHelper() {
        pollTimes = new HashMap<Account, Long>();
    }

    public void schedulePoll(Account account, Long now) {
        if (account.getCheckIntervalMinutes() > 0) {
            // For example, now 1000 with a 15-minute interval gives 1000 + 900000 = 901000.
            Long nextPoll = now + account.getCheckIntervalMinutes() * 60 * 1000;
            pollTimes.put(account, nextPoll);
        } else {
            // An interval of zero or less drops the account, so it leaves the polling list.
            pollTimes.remove(account);
        }
    }

    public List<Account> getPollingAccounts() {
        List<Account> result = new ArrayList<Account>();
        for (Map.Entry<Account,Long> entry: pollTimes.entrySet()) {
            result.add(entry.getKey());
        }
        return result;
    }

    public Long getPollTime(Account account) {
        // Null for an account never scheduled or since removed.
        return pollTimes.get(account);
    }
}
