package eltabex.io.fds;

/**
 * Base for record receivers, holding the render options.
 */
public abstract class AFDSRecordRenderer implements IFDSRecordRenderer
{
   /**
    * Kept as given; every call to props() returns this same object.
    */
   private final FDSRenderProps d_props;

   protected AFDSRecordRenderer(FDSRenderProps props) {
      d_props = props;
   }

   @Override
   public FDSRenderProps props() {
      return d_props;
   }
}
