/*
 * Exercises Promise chaining under JUnit. Each test builds a chain of then, thenCompose,
 * catchCompose or catchError steps and ends it with subscribe. The helper into writes every
 * outcome, whether a value or an exception, into one shared list, so a test can assert both what
 * settled and in what order.
 */
package kpp.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PromiseTest {

    /**
     * Values and exceptions land in the same list. A test tells them apart only by the entry
     * itself, for example with assertSame against the thrown object.
     */
    private static <V> ResultCallback<V> into(final List<Object> out) {
        return new ResultCallback<V>() {
            @Override
            public void onSuccess(V result) {
                out.add(result);
            }

            @Override
            public void onFailure(Exception cause) {
                out.add(cause);
            }
        };
    }

    @Test
    public void chainsMapsAndFlattensValuesSettledBeforeOrAfterChaining() {
        List<Object> out = new ArrayList<>();
        Promise<Integer> manual = new Promise<>();
        manual.then(new Mapper<Integer, Integer>() {
            @Override
            public Integer onSuccess(Integer v) {
                return v + 1;
            }
        }).thenCompose(new Mapper<Integer, Promise<String>>() {
            @Override
            public Promise<String> onSuccess(Integer v) {
                return Promise.ofValue("n=" + v);
            }
        }).subscribe(PromiseTest.<String>into(out));
        // The list is still empty here, so the chain waits for manual to settle rather than
        // running when subscribe is called.
        assertEquals(0, out.size());
        // 41 passes through the +1 mapper to give 42, and thenCompose unwraps ofValue("n=42") into
        // the chain's result.
        manual.resolve(41);
        // This second resolve must add nothing, because the expected list holds only one entry
        // from the chain.
        manual.resolve(99);
        // An already settled promise delivers during subscribe, so "early" follows the chain's
        // entry.
        Promise.ofValue("early").subscribe(PromiseTest.<String>into(out));
        assertEquals(List.of("n=42", "early"), out);
    }

    @Test
    public void rejectionSkipsMappersUntilARecovererHandlesIt() {
        List<Object> out = new ArrayList<>();
        final Exception boom = new Exception("boom");
        Promise.<Integer>ofError(boom).then(new Mapper<Integer, Integer>() {
            @Override
            public Integer onSuccess(Integer v) {
                fail("mapper ran on a rejected promise");
                return v;
            }
        }).subscribe(PromiseTest.<Integer>into(out));
        // The callback receives the same exception object that was rejected, and the mapper, which
        // would fail the test, is skipped.
        assertSame(boom, out.get(0));

        Promise.ofValue(1).then(new Mapper<Integer, Integer>() {
            @Override
            public Integer onSuccess(Integer v) throws Exception {
                // Throwing inside a mapper rejects the mapped promise. catchCompose turns that
                // rejection into ofValue(7), and catchError then sees a resolved chain, so -2
                // never appears.
                throw boom;
            }
        }).catchCompose(new Recoverer<Promise<Integer>>() {
            @Override
            public Promise<Integer> onFailure(Exception cause) {
                return Promise.ofValue(cause == boom ? 7 : -1);
            }
        }).catchError(new Recoverer<Integer>() {
            @Override
            public Integer onFailure(Exception cause) {
                return -2;
            }
        }).subscribe(PromiseTest.<Integer>into(out));
        assertEquals(7, out.get(1));
    }

    /**
     * A second subscribe must throw IllegalStateException, even though the promise has not settled
     * yet.
     */
    @Test(expected = IllegalStateException.class)
    public void aPromiseTakesOneHandlerPairOnly() {
        Promise<Integer> p = new Promise<>();
        p.subscribe(PromiseTest.<Integer>into(new ArrayList<>()));
        p.subscribe(PromiseTest.<Integer>into(new ArrayList<>()));
    }
}
