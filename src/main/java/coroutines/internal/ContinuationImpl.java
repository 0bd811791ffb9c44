/*
 * Adds a coroutine context and a cached intercepted wrapper to BaseContinuation. getIntercepted
 * asks the context's ContinuationInterceptor once and caches the result. releaseIntercepted, which
 * resumeWith calls after each step, returns that wrapper to the interceptor and replaces it with
 * the completed marker.
 */
package coroutines.internal;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.ContinuationInterceptor;
import intrinsics.Checks;

public abstract class ContinuationImpl extends BaseContinuation {
   private final CoroutineContext _context;
   private transient Continuation intercepted;

   public ContinuationImpl(Continuation completion, CoroutineContext context) {
      super(completion);
      this._context = context;
   }

   /**
    * Inherits the completion's context; with a null completion the context is null, so getContext
    * then fails its not-null check.
    */
   public ContinuationImpl(Continuation completion) {
      this(completion, completion != null ? completion.getContext() : null);
   }

   public CoroutineContext getContext() {
      CoroutineContext context = this._context;
      Checks.checkNotNull(context);
      return context;
   }


   protected void releaseIntercepted() {
      Continuation cont = this.intercepted;
      if (cont != null && cont != this) {
         CoroutineContext.Element element = this.getContext().get((CoroutineContext.Key)ContinuationInterceptor.Key);
         Checks.checkNotNull(element);
         ((ContinuationInterceptor)element).releaseInterceptedContinuation(cont);
      }

      this.intercepted = CompletedContinuation.completed;
   }

   /**
    * Falls back to this continuation when there is no interceptor or the interceptor returns null.
    */
   public final Continuation getIntercepted() {
      Continuation result = this.intercepted;
      if (result == null) {
         ContinuationInterceptor cast = (ContinuationInterceptor)this.getContext().get((CoroutineContext.Key)ContinuationInterceptor.Key);
         if (cast == null || (result = cast.interceptContinuation(this)) == null) {
            result = this;
         }

         this.intercepted = result;
      }

      return result;
   }
}
