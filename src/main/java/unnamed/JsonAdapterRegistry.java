/*
 * Finds JSON adapters for a type plus a set of annotations by asking factories in order: first
 * those from the builder, then the built-in ones. A cache keyed by type and annotations is checked
 * first. Each thread keeps a lookup chain, so a factory that asks again for a type still being
 * built gets the pending Lookup in place of a new search. That stops recursive types from looping.
 * Every path past the cache check ends with finish on the chain, with true only when a factory
 * produced a new adapter.
 */
package unnamed;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class JsonAdapterRegistry {
    /**
     * The built-in factories are tried after the builder's, in the order they are added below.
     */
    public static final ArrayList BUILT_IN_FACTORIES;
    public final LinkedHashMap adapterCache = new LinkedHashMap();
    public final List factories;
    public final ThreadLocal lookupChains = new ThreadLocal();

    static {
        ArrayList builtIns = new ArrayList(5);
        BUILT_IN_FACTORIES = builtIns;
        builtIns.add(MathUtils.FACTORY);
        builtIns.add(CoreAdapters.FACTORY);
        builtIns.add(PairedAdapters.FACTORY);
        builtIns.add(PairedAdapters.ALTERNATE_FACTORY);
        builtIns.add(ExtraAdapters.FACTORY);
        builtIns.add(FallbackAdapters.FACTORY);
    }

    public JsonAdapterRegistry(JsonAdapterRegistryBuilder jsonAdapterRegistryBuilder) {
        int size = jsonAdapterRegistryBuilder.factories.size();
        ArrayList builtIns = BUILT_IN_FACTORIES;
        ArrayList combined = new ArrayList(builtIns.size() + size);
        // The builder's factories come first, so they win over the built-ins for the same type.
        combined.addAll(jsonAdapterRegistryBuilder.factories);
        combined.addAll(builtIns);
        this.factories = Collections.unmodifiableList(combined);
    }

    public final JsonAdapter adapter(Type type, Set set, String name) {
        Object key;
        if (type == null) {
            ErrorLogger.fail("type == null");
            return null;
        } else if (set == null) {
            ErrorLogger.fail("annotations == null");
            return null;
        } else {
            type = JsonTypes.resolve(type);
            // A wildcard with no lower bound, such as ? extends Number, is looked up as its single
            // upper bound, Number. More than one upper bound gives a warning and null.
            if ((type instanceof WildcardType) && ((WildcardType) type).getLowerBounds().length == 0) {
                Type[] upperBounds = ((WildcardType) type).getUpperBounds();
                if (upperBounds.length == 1) {
                    type = upperBounds[0];
                } else {
                    GmsUtils.warn();
                    return null;
                }
            }
            // With no annotations the type alone is the key; otherwise the key is the list [type,
            // set], whose equals compares both.
            if (set.isEmpty()) {
                key = type;
            } else {
                key = Arrays.asList(new Object[]{type, set});
            }
            // The lock covers only the cache read, so factories run without holding it.
            synchronized (this.adapterCache) {
                JsonAdapter jsonAdapter = (JsonAdapter) this.adapterCache.get(key);
                if (jsonAdapter != null) {
                    return jsonAdapter;
                }
            }
            LookupChain lookupChain = (LookupChain) this.lookupChains.get();
            if (lookupChain == null) {
                lookupChain = new LookupChain(this);
                this.lookupChains.set(lookupChain);
            }
            ArrayDeque callStack = lookupChain.callStack;
            ArrayList lookups = lookupChain.lookups;
            JsonAdapter found = null;
            int size = lookups.size();
            int i = 0;
            while (true) {
                if (i < size) {
                    Lookup lookup = (Lookup) lookups.get(i);
                    // A match found in this thread's pending lookups is still pushed on the call
                    // stack, so every path below finishes the chain the same way.
                    if (lookup.key.equals(key)) {
                        callStack.add(lookup);
                        found = lookup.result;
                        if (found == null) {
                            // Reentrant lookup: hand out the pending lookup itself
                            found = lookup;
                        }
                        break;
                    }
                    i++;
                } else {
                    Lookup newLookup = new Lookup(type, name, key);
                    lookups.add(newLookup);
                    callStack.add(newLookup);
                    break;
                }
            }
            if (found != null) {
                // Reusing an existing lookup builds nothing here, so finish gets false.
                lookupChain.finish(false);
                return found;
            }
            JsonAdapter created = null;
            try {
                try {
                    int factoryCount = this.factories.size();
                    for (i = 0; i < factoryCount; i++) {
                        // The first factory to return non-null wins. Its adapter is stored on the
                        // innermost lookup, so a pending placeholder handed out earlier now has
                        // its result.
                        created = ((JsonAdapterFactory) this.factories.get(i)).create(type, set, this);
                        if (created != null) {
                            ((Lookup) lookupChain.callStack.getLast()).result = created;
                            break;
                        }
                    }
                    if (created == null) {
                        throw new IllegalArgumentException("No JsonAdapter for " + JsonTypes.describe(type, set));
                    }
                } catch (IllegalArgumentException e) {
                    // Every IllegalArgumentException, including the one for no adapter, is
                    // replaced by what the chain's wrap returns.
                    throw lookupChain.wrap(e);
                }
            } catch (Throwable th) {
                // On any failure the chain is still finished before the error propagates.
                lookupChain.finish(false);
                throw th;
            }
            lookupChain.finish(true);
            return created;
        }
    }
}
