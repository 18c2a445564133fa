/*
 * Runs the database AsyncTasks against the app's database and checks adding, reading, renaming,
 * and removing a lock along with the rows that belong to it. run executes a task and idles the
 * main looper until the task has finished or ten seconds have passed, then returns its result.
 * allLocks instead takes the list from onPostExecute, as app code does. Locks are keyed by MAC,
 * and lockstates and alarms refer to a lock by that MAC.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import de.talrolor.haveltec.ilockit.model.Lock;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZonedDateTime;

/**
 * The database tasks run as the app runs them: AsyncTasks started with execute, their results
 * taken in onPostExecute on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest {

    /**
     * Key of the main lock in each test; lockstates and alarms point to that lock by this string.
     */
    private static final String MAC = "02:00:00:00:00:01";

    @Test
    public void addedLockIsReturnedByGetAllLocks() {
        addLock(MAC, "ilockit");

        List<Lock> locks = allLocks();
        assertEquals(1, locks.size());
        assertEquals(MAC, locks.get(0).getId());
        assertEquals("ilockit", locks.get(0).getName());
    }

    @Test
    public void removeLockRemovesItsLockstatesAndAlarms() {
        addLock(MAC, "ilockit");
        // A second lock with its own alarm shows that removing one lock keeps other locks' rows.
        addLock("02:00:00:00:00:02", "other");
        run(new AddLockstate(), new Lock.Lockstate(MAC, 1, ZonedDateTime.now()));
        run(new AddAlarm(), new Lock.Alarm(MAC, ZonedDateTime.now()));
        run(new AddAlarm(), new Lock.Alarm("02:00:00:00:00:02", ZonedDateTime.now()));
        // Checked before removal, so the empty results afterwards come from RemoveLock.
        assertEquals(1, run(new GetLockstatesById(), MAC).size());
        assertEquals(1, run(new GetAlarmsById(), MAC).size());

        run(new RemoveLock(), MAC);

        assertEquals(1, allLocks().size());
        assertTrue(run(new GetLockstatesById(), MAC).isEmpty());
        assertTrue(run(new GetAlarmsById(), MAC).isEmpty());
        // The other lock's alarm survives, so removal matches by MAC only.
        assertEquals(1, run(new GetAlarmsById(), "02:00:00:00:00:02").size());
    }

    @Test
    public void updateLockNameRenamesOnlyTheName() {
        addLock(MAC, "ilockit");
        // As ChangeLockNameDialogFragment does: a key-only Lock carrying the new name.
        Lock renamed = new Lock(MAC);
        renamed.setName("Bike");

        run(new UpdateLockName(), renamed);

        Lock lock = allLocks().get(0);
        assertEquals("Bike", lock.getName());
        // The persCode set by addLock is unchanged, so the key-only Lock's other fields were not
        // written over the stored ones.
        assertEquals("NO HW 2", lock.getPersCode());
    }

    /** Stores a lock as the set-up does (MyBleManager.setUpHW1/2). */
    private static void addLock(String mac, String name) {
        run(new AddLock(), new Lock(mac, name, "NO HW 2", "NULL", 0, 0, 0, 0.0D, 0.0D, 0, 0, false, false));
    }

    private static List<Lock> allLocks() {
        // A one-element array, because the anonymous class can only capture effectively final
        // locals.
        final Object[] result = new Object[1];
        run(new GetAllLocks() {
            @Override
            protected void onPostExecute(List<Lock> locks) {
                super.onPostExecute(locks);
                // Runs on the main thread during the idles in run, before run returns.
                result[0] = locks;
            }
        });
        return (List<Lock>) result[0];
    }

    /** Executes the task and idles the main looper until its callback has run (at most 10 s). */
    @SafeVarargs
    private static <P, R> R run(AsyncTask<P, ?, R> task, P... params) {
        task.execute(params);
        long end = System.currentTimeMillis() + 10000;
        // Idling lets onPostExecute run on the main thread, and yield gives the background thread
        // room to progress.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails here when the ten seconds ran out before the task finished.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        try {
            return task.get();
        } catch (Exception e) {
            // Wraps a failed or interrupted get so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }
}
