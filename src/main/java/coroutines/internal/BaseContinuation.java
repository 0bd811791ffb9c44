/*
 * Base for suspendable steps chained through a completion continuation: resumeWith runs
 * invokeSuspend for this step and passes a finished result on to the completion. Completions that
 * are also BaseContinuation are resumed inside the same loop rather than by nested calls, so the
 * stack does not grow with the length of the chain.
 */
package coroutines.internal;

import java.io.Serializable;

import coroutines.Continuation;
import coroutines.intrinsics.Suspension;
import intrinsics.Checks;
import results.Failures;
import results.Result;

public abstract class BaseContinuation implements Continuation, CallerFrame, Serializable {
   private final Continuation completion;

   public BaseContinuation(Continuation completion) {
      this.completion = completion;
   }


   public CallerFrame getCallerFrame() {
      Continuation completion = this.completion;
      return completion instanceof CallerFrame ? (CallerFrame)completion : null;
   }

   /**
    * Each pass stops when invokeSuspend returns the suspension marker. Otherwise the value, or a
    * failure built from the thrown error, is boxed and the intercepted state is released, and the
    * first completion that is not a BaseContinuation receives the final result.
    */
   public final void resumeWith(Object result) {
      Continuation cont = this;

      while(true) {
         DebugProbes.probeCoroutineResumed(cont);
         BaseContinuation current = (BaseContinuation)cont;
         Continuation completion = current.completion;
         Checks.checkNotNull(completion);

         try {
            result = current.invokeSuspend(result);
            if (result == Suspension.coroutineSuspended()) {
               break;
            }

            result = Result.box(result);
         } catch (Throwable error) {
            Result.Companion companion = Result.companion;
            result = Result.box(Failures.createFailure(error));
         }

         current.releaseIntercepted();
         if (!(completion instanceof BaseContinuation)) {
            completion.resumeWith(result);
            break;
         }

         cont = completion;
      }
   }

   /**
    * Throws UnsupportedOperationException unless a subclass overrides it.
    */
   public Continuation create(Object value, Continuation completion) {
      Throwable error = (Throwable)(new UnsupportedOperationException("create(Any?;Continuation) has not been overridden"));
      throw error;
   }

   public final Continuation getCompletion() {
      return this.completion;
   }

   public StackTraceElement getStackTraceElement() {
      return DebugInfo.getStackTraceElement(this);
   }


   protected abstract Object invokeSuspend(Object result);


   protected void releaseIntercepted() {
   }

   /**
    * Falls back to the class name when no stack trace element is available.
    */
   public String toString() {
      Object frame = this.getStackTraceElement();
      if (frame == null) {
         frame = this.getClass().getName();
      }

      return "Continuation at " + frame;
   }
}
