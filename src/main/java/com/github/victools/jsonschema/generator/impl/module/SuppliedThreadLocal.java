/*
 * Gives each thread its own lazily created value: the stored supplier is called the first time a
 * thread reads without having set a value.
 */
package com.github.victools.jsonschema.generator.impl.module;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.function.Supplier;

@SynthesizedClassV2(kind = 23, versionHash = "50220a55cfb58f025c0aa87e7c0817d528ee9dd4219f889784378506f331da4b", apiLevel = -2)
public final class SuppliedThreadLocal<T> extends ThreadLocal<T> {

    public final Supplier<T> initialValueSupplier;

    public SuppliedThreadLocal(Supplier<T> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected T initialValue() {
        // ThreadLocal calls this on a thread's first get() with no value set, and again after
        // remove().
        return initialValueSupplier.get();
    }
}
