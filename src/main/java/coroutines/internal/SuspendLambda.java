/*
 * Suspend lambda base that records its arity alongside ContinuationImpl's context and
 * interception.
 */
package coroutines.internal;

import coroutines.Continuation;
import intrinsics.ArityFunction;
import intrinsics.Checks;
import intrinsics.LambdaStrings;

public abstract class SuspendLambda extends ContinuationImpl implements ArityFunction {
   private final int arity;

   public SuspendLambda(int arity, Continuation completion) {
      super(completion);
      this.arity = arity;
   }

   public int getArity() {
      return this.arity;
   }

   /**
    * Without a completion the lambda is rendered as a function by LambdaStrings; once it is bound
    * to a completion it prints as a continuation frame.
    */
   public String toString() {
      String text;
      if (this.getCompletion() == null) {
         text = LambdaStrings.renderLambdaToString((ArityFunction)this);
         Checks.checkNotNullExpressionValue(text,  "renderLambdaToString(this)");
      } else {
         text = super.toString();
      }

      return text;
   }
}
