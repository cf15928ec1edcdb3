/**
 * Abstract source of BaseActions by type and index; release updates a resource and clears its
 * owner.
 */
public abstract class ResourceSource {
   public abstract BaseAction load(int type, int index);

   public void release(BaseAction resource) {
      if(resource != null) {
         resource.update();
         resource.owner = null;
      }
   }
}
