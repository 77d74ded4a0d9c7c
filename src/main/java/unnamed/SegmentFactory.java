/*
 * Wraps segment creation as a two-argument function reference, so code that takes a function can
 * build a SegmentNode from an id and the segment before it.
 */
package unnamed;

public final class SegmentFactory extends FunctionRef implements TwoArgFunction {
   public static final SegmentFactory CREATE_SEGMENT = new SegmentFactory(2, SemaphoreSupport.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

   public SegmentFactory(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object id, Object previous) {
      // The id arrives boxed, and any Number is accepted. It becomes the new node's long id, the
      // node is linked to the previous segment, and 0 is passed as the third argument.
      long segmentId = ((Number)id).longValue();
      SegmentNode previousSegment = (SegmentNode)previous;
      int segmentSize = SemaphoreSupport.SEGMENT_SIZE;
      return new SegmentNode(segmentId, previousSegment, 0);
   }
}
