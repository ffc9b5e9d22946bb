package kpp.callback;

public class Promise<R> {

    /**
     * Passes a success value through unchanged; used by catchError so values are kept.
     */
    public static final Mapper IDENTITY = new Mapper() {
        @Override
        public Object onSuccess(Object result) {
            return result;
        }
    };

    /**
     * Rethrows the failure so it propagates to the next promise; used by then.
     */
    public static final Recoverer RETHROW = new Recoverer() {
        @Override
        public Object onFailure(Exception cause) throws Exception {
            throw cause;
        }
    };

    public static <V> Promise<V> ofValue(final V result) {
        return new Promise<V>(new Resolver<V>() {
            @Override
            public void start(ResultCallback<V> callback) {
                callback.onSuccess(result);
            }
        });
    }

    public static <V> Promise<V> ofError(final Exception cause) {
        return new Promise<V>(new Resolver<V>() {
            @Override
            public void start(ResultCallback<V> callback) throws Exception {
                throw cause;
            }
        });
    }

    /**
     * True for promises settled by resolve or reject rather than by a resolver.
     */
    public final boolean manual;
    public Mapper<R, ?> successHandler;
    public Recoverer<?> failureHandler;
    /**
     * value and error hold an outcome that arrived before any handler was registered.
     */
    public R value = null;
    public boolean hasValue = false;
    public Exception error = null;
    public boolean rejected = false;
    /**
     * Set once handlers have been run; a promise runs its handlers at most once.
     */
    public boolean fired = false;
    /**
     * Created by chain; receives whatever the handlers produce.
     */
    public Promise next;

    /**
     * Creates new promise. It should be resolved or rejected manually
     */
    public Promise() {
        manual = true;
    }

    /**
     * Creates new promise and starts execution of passed resolver immediately.
     *
     * @param resolver resolver
     */
    public Promise(Resolver<R> resolver) {
        manual = false;
        try {
            // A resolver may settle synchronously here, before any handler is chained; the outcome
            // is then stored for chain.
            resolver.start(new ResultCallback<R>() {
                @Override
                public void onSuccess(R result) {
                    settleValue(result);
                }

                @Override
                public void onFailure(Exception cause) {
                    settleError(cause);
                }
            });
        } catch (Exception e) {
            settleError(e);
        }
    }

    /**
     * Resolves the promise if this promise was created manually. Otherwise
     * an exception will be thrown
     */
    public void resolve(R result) {
        if (!manual) {
            throw new IllegalStateException("Could not directly resolve a promise initialized with runnable");
        }
        settleValue(result);
    }

    /**
     * Rejects the promise if this promise was created manually. Otherwise an
     * exception will be thrown
     */
    public void reject(Exception cause) {
        if (!manual) {
            throw new IllegalStateException("Could not directly reject a promise initialized with runnable");
        }
        settleError(cause);
    }

    /**
     * Converts result of this promise to value of another type using passed mapper.
     * <p/>
     * If this promise was rejected, returned promise will also be rejected. If
     * mapping fails, returned promise will be rejected.
     */
    public <RR> Promise<RR> then(Mapper<R, RR> mapper) {
        return chain(mapper, RETHROW);
    }

    /**
     * Converts result of this promise to another promise using passed mapper
     * and "flattens" the result to it.
     * <p/>
     * If this promise was rejected, returned promise will also be rejected. If
     * mapping or resolution of inner promise fails, returned promise will be
     * rejected.
     *
     * @param mapper mapper
     */
    public <RR> Promise<RR> thenCompose(Mapper<R, Promise<RR>> mapper) {
        return chain(mapper, RETHROW);
    }

    /**
     * Recovers the promise if error occurred.
     * <p/>
     * Successful value of this promise will be retained. If passed recoverer
     * fails, returned promise will be rejected.
     */
    public <RR> Promise<RR> catchError(Recoverer<RR> recoverer) {
        return chain(IDENTITY, recoverer);
    }

    /**
     * Recovers the promise if error occurred and flattens result of
     * recoverer to another promise
     * <p/>
     * Successful value of this promise will be retained. If passed recoverer
     * fails, returned promise will be rejected.
     */
    public <RR> Promise<RR> catchCompose(Recoverer<Promise<RR>> recoverer) {
        return chain(IDENTITY, recoverer);
    }

    /**
     * Subscribes to the promise
     */
    public void subscribe(final ResultCallback<R> callback) {
        // Uses up this promise's single handler slot; a later then, catch or subscribe will throw.
        chain(new Mapper() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                callback.onSuccess((R) result);
                return null;
            }
        }, new Recoverer() {
            @Override
            public Object onFailure(Exception cause) throws Exception {
                callback.onFailure(cause);
                return null;
            }
        });
    }

    /**
     * Subscribes to the promise
     */
    public void subscribe(final VoidCallback callback) {
        chain(new Mapper() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                callback.onSuccess();
                return null;
            }
        }, new Recoverer() {
            @Override
            public Object onFailure(Exception cause) throws Exception {
                callback.onFailure(cause);
                return null;
            }
        });
    }

    /**
     * Only the first settlement counts; later values or errors are silently ignored.
     */
    public final void settleValue(R result) {
        synchronized (this) {
            if (fired || hasValue || rejected) {
                return;
            }
            // No handler yet, so the value is kept until chain picks it up.
            if (successHandler == null) {
                value = result;
                hasValue = true;
                return;
            }
            // Marked under the lock, but the handler runs outside it so it can chain other
            // promises.
            fired = true;
        }
        runSuccess(result);
    }

    public final void settleError(Exception cause) {
        synchronized (this) {
            if (fired || hasValue || rejected) {
                return;
            }
            if (failureHandler == null) {
                error = cause;
                rejected = true;
                return;
            }
            fired = true;
        }
        runFailure(cause);
    }

    public final void runSuccess(R value) {
        try {
            // Handler fields are cleared after running, so the promise holds no references once
            // fired.
            Object result = successHandler.onSuccess(value);
            this.value = null;
            this.error = null;
            this.successHandler = null;
            this.failureHandler = null;
            adopt(result);
        } catch (Exception e) {
            this.value = null;
            this.error = null;
            this.successHandler = null;
            this.failureHandler = null;
            next.reject(e);
        }
    }

    /**
     * A Promise or Resolver result is flattened: next settles with its eventual outcome rather
     * than with the object itself.
     */
    public final void adopt(Object result) {
        if (result instanceof Promise) {
            ((Promise)result).chain(new Mapper() {
                @Override
                public Object onSuccess(Object result) throws Exception {
                    next.resolve(result);
                    return null;
                }
            }, new Recoverer() {
                @Override
                public Object onFailure(Exception cause) throws Exception {
                    next.reject(cause);
                    return null;
                }
            });
        } else if (result instanceof Resolver) {
            //noinspection unchecked
            try {
                ((Resolver<Object>) result).start(new ResultCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        next.resolve(result);
                    }

                    @Override
                    public void onFailure(Exception cause) {
                        next.reject(cause);
                    }
                });
            } catch (Exception e) {
                next.reject(e);
            }
        } else {
            //noinspection unchecked
            next.resolve(result);
        }
    }

    public final void runFailure(Exception error) {
        try {
            Object result = failureHandler.onFailure(error);
            this.value = null;
            this.error = null;
            this.successHandler = null;
            this.failureHandler = null;
            adopt(result);
        } catch (Exception e) {
            this.value = null;
            this.error = null;
            this.successHandler = null;
            this.failureHandler = null;
            next.reject(e);
        }
    }

    /**
     * Allows only one handler pair per promise; a second call, or a call after firing, throws
     * IllegalStateException.
     */
    public final <RR> Promise<RR> chain(Mapper<R, ?> successHandler,
                                        Recoverer<?> failureHandler) {
        synchronized (this) {
            if (fired) {
                throw new IllegalStateException("Promise already fired");
            }
            if (this.successHandler != null || this.failureHandler != null) {
                throw new IllegalStateException("Some handlers are already registered");
            }

            next = new Promise();
            this.successHandler = successHandler;
            this.failureHandler = failureHandler;
            // Not settled yet, so the handlers will run later from settleValue or settleError.
            if (!hasValue && !rejected) {
                return next;
            }
            fired = true;
        }
        // Already settled: the stored outcome is fed to the handlers now, on the caller's thread.
        if (hasValue) {
            runSuccess(value);
        } else {
            runFailure(this.error);
        }
        return next;
    }
}
