package app.snapshot;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.cyveza.android.vellavia.ApplicationMain;

import app.collect.ReportedException;
import app.core.ErrorCode;
import app.core.ErrorReporter;

import vellavia.cache.Validator;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A collection of nested classes that run database requests on the thread of
 * a given handler and wait for their outcome.
 */
public abstract class DatabaseTasks {

    /**
     * Log tag passed to every error report from these tasks.
     */
    static final String TAG = "b";

    /**
     * Runs the task at once when the caller is the handler's own thread, which would otherwise
     * wait forever for it, else posts it to that thread.
     */
    static void runOrPost(Handler handler, Runnable task) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * The response of a validated task.
     */
    public static class TaskResponse {

        /** Whether the validation passed and the result was computed. */
        public boolean isValid;

        /** The result of the task. */
        public Object result;

        @Override
        public String toString() {
            return "Response [_isValidResult=" + isValid + ", _result=" + result + "]";
        }

    }

    /**
     * Base for tasks whose result is any object; failures come back as null.
     */
    abstract static class ObjectHandlerTask implements Callable {

        protected String operationName;

        private final Handler handler;

        public ObjectHandlerTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * Runs the request passing through the task handler.
         *
         * NOTE: this method may not succeed if invoked from the handler thread.
         *
         * @return The outcome of the task.
         */
        protected final Object runOnHandlerThread() {
            // This shouldn't be called from itself - potential deadlock.
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                // Only reported; the task then runs directly on this thread below.
                ErrorReporter.reportException(
                    TAG,
                    ErrorCode.E0038
                        + "Attempt to call asynchronous execution from target thread",
                    new ReportedException("Informative"));
            }

            // Run on the handler's thread and wait for the result.
            FutureTask future = new FutureTask(this);
            // The task's own call() runs on the handler thread, keeping database access on that
            // one thread.
            runOrPost(handler, future);
            try {
                // An interrupt or an exception thrown inside call() is swallowed and turned into
                // null, indistinguishable from a null result.
                return future.get();
            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {
                return null;
            }
        }

    }

    /**
     * Same behaviour as IntDbTask; both extend IntHandlerTask without a transaction.
     */
    public abstract static class IntDbTask2 extends IntHandlerTask {

        IntDbTask2(String name, Handler handler) {
            super(name, handler);
        }

        /**
         * Execute the task.
         *
         * @return The result of the task.
         */
        @Override
        public final Integer call() {
            SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();
            return this.runWithDatabase(database);
        }

        public final int execute() {
            // Integer.MIN_VALUE signals failure or a null result, so a task must not return that
            // value as real data.
            return this.runOnHandlerThread();
        }

        /**
         * Run the task against the database.
         *
         * @param database
         *            The database object.
         *
         * @return The result of the task.
         */
        abstract int runWithDatabase(final SQLiteDatabase database);

    }

    /**
     * A task which only runs if its argument is still valid.
     */
    abstract static class ValidatedTask implements Callable {

        /** handler on which to run this task on. */
        protected Handler handler;

        /** A validator for the argument. */
        protected Validator validator;

        /** The object which we wish to validate. */
        public Object argument;

        protected String operationName;

        /**
         * Run on the database thread and check if still valid.
         *
         * NOTE: this method may not succeed if invoked from the handler thread.
         *
         * @return The result of the request. null if the request did not run.
         */
        protected final TaskResponse runOnHandlerThread() {
            // This shouldn't be called from itself - potential deadlock.
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                ErrorReporter.reportException(
                    TAG,
                    ErrorCode.E0037
                        + "Attempt to call asynchronous execution from target thread",
                    new ReportedException("Informative"));
            }

            // Run on the handler's thread and wait for the result.
            FutureTask future = new FutureTask(this);
            runOrPost(handler, future);
            try {
                // Blocks the calling thread until the handler thread has run the task.
                return (TaskResponse) future.get();
            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {
                return null;
            }
        }
    }

    /**
     * Base for tasks with a yes/no outcome; any failure yields false.
     */
    abstract static class BooleanHandlerTask implements Callable {

        protected String operationName;

        private final Handler handler;

        public BooleanHandlerTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * Runs the request passing through the task handler.
         *
         * NOTE: this method may not succeed if invoked from the handler thread.
         *
         * @return The outcome of the task.
         */
        protected final boolean runOnHandlerThread() {
            // This shouldn't be called from itself - potential deadlock.
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                ErrorReporter.reportException(
                    TAG,
                    ErrorCode.E0033
                        + "Attempt to call asynchronous execution from target thread",
                    new ReportedException("Informative"));
            }

            // Run on the handler's thread and wait for the result.
            FutureTask future = new FutureTask(this);
            runOrPost(handler, future);
            try {
                // A null Boolean from call() would throw here; the shown subclass always returns a
                // non-null value.
                return ((Boolean) future.get()).booleanValue();
            } catch (InterruptedException e) {
                return false;
            } catch (ExecutionException e) {
                return false;
            }
        }

    }

    abstract static class IntHandlerTask implements Callable {

        /**
         * The name of the operation this task performs.
         */
        protected final String operationName;

        private final Handler handler;

        /**
         * Creates a new instance with a named request.
         *
         * @param operationName
         *            The name of the operation.
         * @param handler
         *            The handler on whose thread this task needs to run.
         */
        public IntHandlerTask(String operationName, Handler handler) {
            this.operationName = operationName;
            this.handler = handler;
        }

        /**
         * Runs the request passing through the task handler.
         *
         * NOTE: this method may not succeed if invoked from the handler thread.
         *
         * @return The outcome of the task, or Integer.MIN_VALUE on failure.
         */
        protected final int runOnHandlerThread() {
            // This shouldn't be called from itself - potential deadlock.
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                ErrorReporter.reportException(
                    TAG,
                    ErrorCode.E0035
                        + "Attempt to call asynchronous execution from target thread",
                    new ReportedException("Informative"));
            }

            // Run on the handler's thread and wait for the result.
            FutureTask future = new FutureTask(this);
            runOrPost(handler, future);
            try {
                // Cast fails if call() returns something other than an Integer.
                Integer result = (Integer) future.get();
                if (result != null) {
                    return result.intValue();
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }

            return Integer.MIN_VALUE;
        }
    }

    public abstract static class IntDbTask extends IntHandlerTask {

        IntDbTask(String name, Handler handler) {
            super(name, handler);
        }

        /**
         * Execute the task.
         *
         * @return The result of the task.
         */
        @Override
        public final Integer call() {
            SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();

            // Auto-unboxing wraps the int result; no transaction is used.
            return runWithDatabase(database);
        }

        public final int execute() {
            return runOnHandlerThread();
        }

        /**
         * Run the task against the database.
         *
         * @param database
         *            The database object to use.
         * @return The result of the task.
         */
        abstract int runWithDatabase(final SQLiteDatabase database);

    }

    /**
     * Runs runWithDatabase inside one transaction that is always marked successful, so its false
     * return value does not roll back the work.
     */
    public abstract static class BooleanDbTask extends BooleanHandlerTask {

        BooleanDbTask(String name, Handler handler) {
            super(handler);

            operationName = name;
        }

        /**
         * Execute the task.
         *
         * @return Whether the task was successful.
         */
        @Override
        public final Boolean call() {
            SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();
            // Execute operations within a single transaction.
            database.beginTransaction();
            try {
            boolean result = runWithDatabase(database);
            database.setTransactionSuccessful();
            return Boolean.valueOf(result);
            } finally {
            database.endTransaction();
            }
        }

        public final boolean execute() {
            return runOnHandlerThread();
        }

        /**
         * Run the task against the database.
         *
         * @param database
         *            The database object.
         *
         * @return Whether the task succeeded.
         */
        abstract boolean runWithDatabase(final SQLiteDatabase database);
    }

    /**
     * An object task which runs within a SQL transaction.
     */
    public abstract static class TransactionObjectTask<T> extends ObjectHandlerTask {

        TransactionObjectTask(String name, Handler handler) {
            super(handler);

            operationName = name;
        }

        public final T execute() {
            return (T) runOnHandlerThread();
        }

        /**
         * Execute the task.
         *
         * @return The result of the task.
         */
        @Override
        public final Object call() {
            // The returned time is discarded.
            System.currentTimeMillis();

            SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();
            // Execute operations within a single transaction.
            database.beginTransaction();
            try {
            Object result = runWithDatabase(database);
            database.setTransactionSuccessful();
            return result;
            } finally {
            database.endTransaction();
            }
        }

        /**
         * Run the task against the database.
         *
         * @param database
         * @return The result of the task.
         */
        abstract T runWithDatabase(final SQLiteDatabase database);

    }

    /**
     * Task which retrieves database data.
     */
    public abstract static class ObjectDbTask<T> extends ObjectHandlerTask {

        ObjectDbTask(String name, Handler handler) {
            super(handler);

            operationName = name;
        }

        public final T execute() {
            return (T) this.runOnHandlerThread();
        }

        /**
         * Execute the task.
         *
         * @return The object specific to this request.
         */
        @Override
        public final Object call() {
            SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();
            return runWithDatabase(database);
        }

        /**
         * Run the task against the database.
         *
         * @param database
         * @return The result of the task.
         */
        abstract T runWithDatabase(final SQLiteDatabase database);

    }

    /**
     * Task that only runs against the database if the validator accepts the
     * argument at the time of execution.
     */
    public static abstract class ValidatedDbTask<T> extends ValidatedTask {

        /**
         * Create a new request instance (note - does not run yet).
         *
         * @param name
         *            The name of the operation.
         * @param handler
         *            The handler that this request should be run on.
         * @param validator
         *            The validator to use to check validity
         * @param argument
         *            The object to use for validation
         */
        ValidatedDbTask(String name, Handler handler, Validator validator,
            Object argument) {
            operationName = name;
            this.validator = validator;
            this.argument = argument;
            this.handler = handler;
        }

        /**
         * Execute the task.
         *
         * @return The response; only valid if the argument passed validation.
         */
        @Override
        public final TaskResponse call() {
            TaskResponse response = new TaskResponse();

            // A null validator means the task always runs.
            if ((validator == null)
                || (Validator.ValidationResult.VALID == validator.validate(argument))) {

                SQLiteDatabase database = ApplicationMain.getInstance().getDatabase();
                response.result = runWithDatabase(database);
                response.isValid = true;
            }

            // When validation fails the response has isValid false and a null result.
            return response;
        }

        public final TaskResponse execute() {
            return runOnHandlerThread();
        }

        /**
         * Run the task against the database. Only called when the argument is
         * valid.
         *
         * @param database
         * @return The result of the task.
         */
        abstract T runWithDatabase(final SQLiteDatabase database);

    }
}
