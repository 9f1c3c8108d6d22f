/*
 * Tests the toolkit's locks and fixed thread pool. Two DSFileLock instances on one file are
 * checked within one JVM, a DSMutex between threads, and the CDB lock between two JVM processes.
 * The class is also the child process: cdbLockExcludesAnotherProcess starts main through
 * TestSupport.run. main creates a file named "waiting" just before it blocks, and the test polls
 * for that file in its temporary root. blockedUntilRelease is the shared check: a lock attempt
 * must stay blocked until a release action runs, and may pass only after it.
 */
package com.evvador.dstk.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;

public class ConcurrentTest {

    /**
     * Each test gets a fresh root folder, deleted afterwards. The lock files, the ini file and the
     * child's "waiting" marker all live there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Second process: waits for the CDB lock as the CRL code does (or args[0] ms), then prints when it got it. */
    public static void main(String[] args) throws Exception {
        DSCDBFileLock lock = new DSCDBFileLock();
        // The marker is made before lock() is called, so the parent can tell the child has reached
        // the wait without reading its output.
        new File("waiting").createNewFile();
        // With "300" as argument the wait is 300 ms; without it, 5*60*1000 = 300000 ms. The parent
        // expects exit code 0 after the 300 ms run, so a wait that runs out must not end main with
        // an exception.
        lock.lock(args.length > 0 ? Long.parseLong(args[0]) : 5 * 60 * 1000);
        // The parent parses this timestamp and compares it with the moment it released its own
        // lock.
        System.out.println("locked at " + System.currentTimeMillis());
        lock.release();
    }

    /** Runs r in a thread that must still be blocked after 300 ms; returns the time r got through. */
    private static long blockedUntilRelease(final Runnable r, Runnable release) throws Exception {
        // Carries r's finish time across threads. If r throws, it stays 0 and the final check
        // against released fails.
        final AtomicLong got = new AtomicLong();
        Thread t = new Thread() {
            public void run() {
                r.run();
                got.set(System.currentTimeMillis());
            }
        };
        t.start();
        // join(300) returns after 300 ms or when t ends. If t is still alive, r is blocked.
        t.join(300);
        assertTrue("second holder must wait", t.isAlive());
        // Taken before release.run(), so got >= released proves r only got through after the
        // release; equal milliseconds count as a pass.
        long released = System.currentTimeMillis();
        release.run();
        // The 10 s bound makes a lock that is never handed over fail the test instead of hanging
        // it.
        t.join(10000);
        assertFalse(t.isAlive());
        assertTrue(got.get() >= released);
        return got.get();
    }

    @Test
    public void fileLockExcludesAnotherThreadAndMutexToo() throws Exception {
        final File file = tmp.newFile("lock");
        // A second DSFileLock on the same file in the same JVM must block. Exclusion therefore has
        // to hold between instances of one process, not only between processes.
        final DSFileLock first = new DSFileLock(file);
        first.lock();
        blockedUntilRelease(new Runnable() {
            public void run() {
                DSFileLock second = new DSFileLock(file);
                // The thread must still wait after 300 ms, so here the argument 100 does not end
                // the wait after 100 ms.
                second.lock(100);
                second.release();
            }
        }, new Runnable() {
            public void run() {
                first.release();
            }
        });

        final DSMutex mutex = new DSMutex();
        // The second thread also calls lock(0) and must still be blocked after 300 ms, so 0 must
        // not mean "give up at once".
        assertTrue(mutex.lock(0));
        blockedUntilRelease(new Runnable() {
            public void run() {
                try {
                    mutex.lock(0);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, new Runnable() {
            public void run() {
                // After this unlock the waiting thread takes the mutex and never gives it back,
                // which is why toString reports "locked" afterwards.
                assertTrue(mutex.unlock());
            }
        });
        assertEquals("locked", mutex.toString());

        // The folders no/such do not exist. lock() must fail with UncheckedIOException rather than
        // create them.
        DSFileLock missing = new DSFileLock(new File(tmp.getRoot(), "no/such/lock"));
        try {
            missing.lock();
            fail("locked in a missing folder");
        } catch (UncheckedIOException e) {
        } finally {
            // release() runs on a lock that was never acquired and must not throw, or it would
            // hide the expected failure.
            missing.release();
        }
    }

    @Test(timeout = 60000)
    public void cdbLockExcludesAnotherProcess() throws Exception {
        final File dir = tmp.getRoot();
        // The CDB lock file goes to <CDBName>/cfg/crllock, as the check below shows. The cfg
        // folder is created beforehand.
        new File(dir, "cdb/cfg").mkdirs();
        File ini = TestSupport.writeIni(dir, "[CDB]\nCDBName=" + dir.getAbsolutePath() + "/cdb\n");
        // Loads this ini before the lock is built; the lock's location under CDBName follows from
        // it.
        DSConfig.getInstance(ini.getPath());
        DSCDBFileLock lock = new DSCDBFileLock();
        lock.lock(1000);
        assertTrue(new File(dir, "cdb/cfg/crllock").exists());

        // A one-element array lets the anonymous thread hand back the child's result.
        final TestSupport.Result[] child = new TestSupport.Result[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    // TestSupport.run returns only when the child JVM exits, so t stays alive for
                    // as long as the child waits for the lock.
                    child[0] = TestSupport.run(dir, null, ConcurrentTest.class.getName());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        while (!new File(dir, "waiting").exists()) {
            Thread.sleep(50);
        }
        // The marker appears just before the child calls lock(). The extra 500 ms make sure the
        // child is inside the wait when t is checked.
        Thread.sleep(500);
        assertTrue(t.isAlive());
        // A waiter with a timeout gives up after it.
        assertEquals(0, TestSupport.run(dir, null, ConcurrentTest.class.getName(), "300").exit);
        // The first child must still be waiting after the second one gave up and exited.
        assertTrue(t.isAlive());
        long released = System.currentTimeMillis();
        lock.release();
        // Unbounded join; the test's 60 s timeout limits it.
        t.join();
        assertEquals(child[0].toString(), 0, child[0].exit);
        Matcher m = Pattern.compile("locked at (\\d+)").matcher(child[0].out);
        assertTrue(child[0].out, m.find());
        assertTrue(Long.parseLong(m.group(1)) >= released);
    }

    @Test(timeout = 60000)
    public void poolRunsTasksOnItsThreadsAndShutsDown() throws Exception {
        // A TreeSet is not thread-safe, so the task adds names under its lock. done is atomic
        // because three workers increment it.
        final Set<String> names = new TreeSet<String>();
        final AtomicInteger done = new AtomicInteger();
        Runnable task = new Runnable() {
            public void run() {
                synchronized (names) {
                    names.add(Thread.currentThread().getName());
                }
                done.incrementAndGet();
            }
        };
        DSFixedThreadPool pool = new DSFixedThreadPool(3);
        pool.setName("crl");
        // The 30 tasks are queued before start(), and the first wait expects all 30 done. Tasks
        // queued before start must run once it starts.
        for (int i = 0; i < 30; i++) {
            pool.submitTask(task);
        }
        pool.start();
        // Many short rounds: waitUntilFinished must neither deadlock with the workers nor return
        // while a task is still running.
        for (int round = 1; round <= 500; round++) {
            pool.waitUntilFinished();
            // Each round adds 30 tasks, so after round 2 the count must be exactly 60. A wait that
            // returned early would show fewer.
            assertEquals(30 * round, done.get());
            for (int i = 0; i < 30; i++) {
                pool.submitTask(task);
            }
        }
        pool.shutdown();
        assertTrue(pool.isStopped());
        // At most three distinct names for a pool of three, each "crl worker-" plus 1 to 3, taken
        // from setName("crl").
        assertTrue(names.toString(), names.size() <= 3);
        for (String name : names) {
            assertTrue(name, name.matches("crl worker-[123]"));
        }
    }

    private static int alive(String prefix) {
        int n = 0;
        // getAllStackTraces lists the live threads; isAlive also excludes one that ends meanwhile.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(prefix) && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    @Test(timeout = 60000)
    public void poolKeepsItsSizeOverRestartAndFailingTasks() throws Exception {
        DSFixedThreadPool pool = new DSFixedThreadPool(2);
        pool.setName("restart");
        pool.start();
        // A stop() followed by start() must leave exactly two workers, not old ones plus new ones.
        // The 300 ms sleep gives stopped threads time to end.
        pool.stop();
        pool.start();
        Thread.sleep(300);
        assertEquals(2, alive("restart worker-"));
        pool.submitTask(new Runnable() {
            public void run() {
                // An Error rather than an Exception. waitUntilFinished must still return, and the
                // pool must keep two live workers afterwards.
                throw new AssertionError("task failure");
            }
        });
        pool.waitUntilFinished();
        Thread.sleep(300);
        assertEquals(2, alive("restart worker-"));
        pool.shutdown();
    }
}
