package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Receives the records that the model is rendered to.
 */
public interface IFDSRecordRenderer
{
   /** Takes one record; source is the object it was made from, or null. */
   void render(FDSRenderRecord record, IPyroObject source);

   /**
    * Writes a blank line between records; FDSStringRenderer takes the newline from props.
    */
   void renderEmptyLine();

   /**
    * The render settings, including the newline that renderers write.
    */
   FDSRenderProps props();
}
