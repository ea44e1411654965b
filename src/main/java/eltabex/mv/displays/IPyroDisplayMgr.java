package eltabex.mv.displays;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypeFilter;

public interface IPyroDisplayMgr<T> extends IDisplayMgr<T> {

    /**
     * Process any events in the specified Events list. This will update the
     * underlying model display accordingly.
     * @param ev        Event to process.
     * @param result    Data class to store any processing results.
     */
    public void processEvents(Events ev, EventResult result);

    /**
     * Force the display to update all objects.
     */
    public void updateAll();

    /**
     * @return The scenes managed by this display manager, by render target.
     */
    public Function<RenderTarget, Optional<ModelScene>> getScenes();


    /**
     * Fills the initial displays.
     */
    public void addAll();


    /**
     * @param obj object that is displayed
     * @return associated Display object, OR null if not managed and not displayed.
     */
    public IPyroDisplay getDisplay(T obj);


    /**
     * @return the object filter for the display manager.
     */
    public ObjFilter<T> getObjFilter();


    /**
     * Called when the clipping manager is changed
     * @param mgr new clipping manager
     */
    public void updateClipping(ClippingManager mgr);




    /**
     * Represents a logical filter for the objects this display manager manages.
     *
     */
    public static class ObjFilter<T> {
        /** The type of the object accepted. [Required] */
        public final Class<T> acceptType;
        /** The filter that accepted objects must pass. [Required] */
        public final Predicate<? super T> filter;
        /** The subclasses of the acceptType that this display manager does NOT accept. [Optional] */
        public final Class<? extends T>[] rejectTypes;

        /**
         * Predicates built lazily on first request and cached; the public fields are final, so the
         * cache never goes stale.
         */
        private Predicate<? super T> d_aPred, d_tPred;

        public ObjFilter(Class<T> acceptType) {
            // Accepts every instance of acceptType, with no rejected subclasses.
            this(acceptType, Filters.acceptAll());
        }

        public ObjFilter(Class<T> acceptType, Predicate<? super T> filter,
                Class<? extends T>... rejectTypes) {
            this.acceptType = acceptType;
            this.filter = filter;
            this.rejectTypes = rejectTypes;
        }


        /**
         * @return an Arbitrary predicate equivalent of this object's filter criteria
         */
        @SuppressWarnings("unchecked")
        public Predicate toArbitraryPredicate() {
            if (null != d_aPred) {
                return d_aPred;
            }

            // rejectTypes is never null when set through the varargs constructors, so an empty
            // array means no exclusions.
            if (rejectTypes.length > 0) {
                d_aPred = Filters.and(Filters.and(new TypeFilter(acceptType),
                        new TypeFilter(rejectTypes).negate()), filter);
            }
            else {
                d_aPred = Filters.and(new TypeFilter(acceptType), filter);
            }
            return d_aPred;
        }


        /**
         * @return an Typed predicate equivalent of this object's filter criteria
         */
        @SuppressWarnings("unchecked")
        public Predicate<? super T> toTypedPredicate() {
            // Assumes the argument is already a T, so no acceptType check; only rejections and the
            // filter apply.
            if (null != d_tPred) {
                return d_tPred;
            }

            if (rejectTypes.length > 0) {
                d_tPred = Filters.and(new TypeFilter(rejectTypes).negate(), filter);
            }
            else {
                // With no reject types the typed predicate is the user filter itself.
                d_tPred = filter;
            }
            return d_tPred;
        }
    }

}
