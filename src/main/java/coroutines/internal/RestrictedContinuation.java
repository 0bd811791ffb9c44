/*
 * Continuation limited to the empty coroutine context: construction fails with
 * IllegalArgumentException if the completion carries any other context, and getContext always
 * returns the empty one.
 */
package coroutines.internal;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;

public abstract class RestrictedContinuation extends BaseContinuation {
   public RestrictedContinuation(Continuation completion) {
      super(completion);
      // A null completion is accepted.
      if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
         Throwable error = (Throwable)(new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext"));
         throw error;
      }
   }

   public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }
}
