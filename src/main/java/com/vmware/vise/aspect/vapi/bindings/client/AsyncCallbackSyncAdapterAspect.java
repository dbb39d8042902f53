/*
 * Wraps every execution of AsyncCallbackSyncAdapter.get() and changes only the failure path. When
 * get() throws, the advice makes a new object of the same runtime class without running a
 * constructor and copies every instance field of the original into it. It then gives the copy the
 * current thread's stack trace and sets the original as its cause, so the error shows this
 * caller's stack and keeps the original. If any of these reflective steps fails, the original
 * throwable is rethrown unchanged. The static initializer creates the single aspect instance that
 * aspectOf() and hasAspect() report.
 */
package com.vmware.vise.aspect.vapi.bindings.client;

import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class AsyncCallbackSyncAdapterAspect {
   @Pointcut("execution(Object com.vmware.vapi.bindings.client.AsyncCallbackSyncAdapter.get())")
   void asyncCallbackGet() {
   }

   @Around("asyncCallbackGet()")
   public Object asyncCallbackSyncAdapterGetInvoked(ProceedingJoinPoint joinPoint) throws Throwable {
      try {
         // On success the result of get() is returned unchanged.
         return joinPoint.proceed();
      } catch (Throwable throwable) {
         Throwable toBeThrown = throwable;
         // Create "empty" instance of that throwable class
         Class throwableClass = throwable.getClass();
         
         try {
            // UnsafeAllocator creates an instance without calling any constructor, so throwable
            // classes that have no no-argument constructor can still be copied.
            UnsafeAllocator unsafeAllocator = UnsafeAllocator.create();
            Throwable modifiedThrowable = (Throwable) unsafeAllocator.newInstance(throwableClass);

            // We have "blank" throwable instance. Now we copy all fields of the
            // source throwable (including hidden) to our "empty" instance.
            this.copyObjectFields(throwable, modifiedThrowable);

            // The copy gets the current thread's stack trace and keeps the
            // original throwable as its cause
            Field stackTraceField = Throwable.class.getDeclaredField("stackTrace");
            stackTraceField.setAccessible(true);
            // This write must come after copyObjectFields, which would otherwise overwrite it with
            // the original stack trace.
            stackTraceField.set(modifiedThrowable, Thread.currentThread().getStackTrace());
            
            Field causeField = Throwable.class.getDeclaredField("cause");
            causeField.setAccessible(true);
            // Writing the field directly avoids initCause, which refuses to set a cause twice. It
            // replaces whatever cause was copied from the original.
            causeField.set(modifiedThrowable, throwable);

            toBeThrown = modifiedThrowable;
         } catch(Throwable innerThrowable) {
            // If this one got triggered, we'll throw the original one
         }
         
         // toBeThrown is still the original throwable if any step in the inner try failed.
         throw toBeThrown;
      }
   }
   
   /**
    * Performs a shallow copy: referenced objects such as arrays and lists end up shared by both
    * instances, not cloned.
    */
   private void copyObjectFields(Object source, Object dest) 
                                             throws IllegalArgumentException,
                                                    IllegalAccessException,
                                                    NoSuchFieldException,
                                                    SecurityException {
      if (source == null || dest == null) {
         throw new IllegalArgumentException("None of the passed objects may be null");
      }
      
      Class<?> sourceClass = source.getClass();
      Class<?> destClass = dest.getClass();
      // Requiring the exact same class ensures every field read from the source also exists on the
      // destination.
      if (!sourceClass.equals(destClass)) {
         throw new IllegalArgumentException("The passed objects should be of the same type");
      }
      
      Class<?> current = sourceClass;
      while(current != null) {
         Field[] fields = current.getDeclaredFields();
         for (Field field : fields) {
            int modifiers = field.getModifiers();
            // Static fields belong to the class rather than the instance, so copying them would do
            // nothing useful.
            if ((modifiers & Modifier.STATIC) != 0) {
               // Static member, skipping
               continue;
            }
            
            field.setAccessible(true);
            field.set(dest, field.get(source));
         }
         
         // Object's superclass is null, so the loop ends after processing Object's fields.
         current = current.getSuperclass();
      }
   }

   public static AsyncCallbackSyncAdapterAspect aspectOf() {
      if (perSingletonInstance == null) {
         // This is reached only when the static initializer caught an error, and that error is
         // passed on as the cause.
         throw new NoAspectBoundException("com.vmware.vise.aspect.vapi.bindings.client.AsyncCallbackSyncAdapterAspect",initFailureCause);
      }
      return perSingletonInstance;
   }

   public static boolean hasAspect() {
      return perSingletonInstance != null;
   }

   private static Throwable initFailureCause;

   public static AsyncCallbackSyncAdapterAspect perSingletonInstance;

   static {
      // Catching here keeps class initialization from failing; any error is kept for aspectOf() to
      // report.
      try {
         postClinit();
      } catch (Throwable e) {
         initFailureCause = e;
      }
   }

   private static void postClinit() {
      perSingletonInstance = new AsyncCallbackSyncAdapterAspect();
   }
}
