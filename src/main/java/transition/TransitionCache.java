/*
 * Builds configured Transition objects from TransitionSpec values. createTransition maps the spec
 * type to a class, then takes the instance from this LRU cache of 15 entries keyed by class name
 * or builds a new one by reflection. It then applies the padded params, the interpolator as mode,
 * and the duration. With caching on, specs of one type share a single instance, so each call
 * reconfigures the object that earlier callers received.
 */
package transition;

import android.util.LruCache;

public final class TransitionCache extends LruCache<String, Transition> {

    public TransitionCache() {
        super(15);
    }


    @Override
    public Transition create(String name) {
        Transition transition = null;
        try {
            // A class without a public no-argument constructor, or any other failure, yields null,
            // which LruCache.get returns without caching it.
            transition = (Transition) Class.forName(name).getConstructor().newInstance();
        } catch (Exception ignored) {
        }
        return transition;
    }


    public Transition createTransition(boolean enableCache, TransitionSpec transition) {
        if (transition == null) {
            return null;
        }

        // Padded to four slots with zeros so setValues sees 0 for parameters the spec left out.
        float[] values = new float[4];
        if (transition.params != null) {
            System.arraycopy(transition.params, 0, values, 0, transition.params.length);
        }

        // types as assigned by TransitionSpec.parse
        Transition instance;
        switch (transition.type) {
            case 2:
                instance = instantiate(DissolveTransition.class.getName(), enableCache);
                break;
            case 1:
                instance = instantiate(MoveTransition.class.getName(), enableCache);
                instance.setValues(values);
                // -1, the spec default, leaves the instance's current mode as it is.
                if (transition.interpolator != -1) {
                    instance.setMode(transition.interpolator);
                }
                break;
            case 3:
                instance = instantiate(WipeTransition.class.getName(), enableCache);
                instance.setValues(values);
                break;
            case 4:
                instance = instantiate(ScrollTransition.class.getName(), enableCache);
                instance.setValues(values);
                if (transition.interpolator != -1) {
                    instance.setMode(transition.interpolator);
                }
                break;
            case 5:
                instance = instantiate(ScaleTransition.class.getName(), enableCache);
                instance.setValues(values);
                if (transition.interpolator != -1) {
                    instance.setMode(transition.interpolator);
                }
                break;
            case 16:
                // Types 3 and 16 both build a WipeTransition.
                instance = instantiate(WipeTransition.class.getName(), enableCache);
                instance.setValues(values);
                break;
            default:
                return null;
        }

        instance.setDuration(transition.duration);

        return instance;
    }


    public Transition instantiate(String name, boolean enableCache) {
        if (enableCache) {
            return get(name);
        } else {
            return create(name);
        }
    }


}
