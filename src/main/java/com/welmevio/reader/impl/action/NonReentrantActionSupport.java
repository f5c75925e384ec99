/*
 * Runs subclass actions so that executions sharing a running context run one at a time, while
 * different contexts run in parallel. execute finds or creates a one-permit semaphore for the
 * event's context, blocks until it holds the permit, calls executeQueued and then releases the
 * permit. The semaphore map is static, so the ordering applies across all instances and
 * subclasses.
 */
package com.welmevio.reader.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;

import java.util.concurrent.Semaphore;

import org.agrona.collections.Long2ObjectHashMap;

public abstract class NonReentrantActionSupport extends ActionSupport
{
   // one semaphore per running context, so executions in the same context run one at a time
   private static Long2ObjectHashMap<Semaphore> semaphores = new Long2ObjectHashMap<>();
   
   @Override
   public void onInit()
   {
      super.onInit();
   }
   
   protected abstract ActionFuture executeQueued(ActuatorEvent event);
   
   @Override
   public ActionFuture execute(ActuatorEvent event)
   {
      if (debug)
         log.info("Starting execution[" + getRunningContext(event) + "]");
      
      boolean taken = false;
      Semaphore s = null;
      try
      {
         // Every map access is inside the lock. Creation repeats the lookup under the lock so that
         // two threads missing at once still share a single semaphore.
         synchronized (semaphores)
         {
            s = semaphores.get(getRunningContext(event));
         }
         if (s == null)
         {
            synchronized (semaphores)
            {
               s = semaphores.get(getRunningContext(event));
               if (s == null)
               {
                  s = new Semaphore(1);
                  semaphores.put(getRunningContext(event), s);
               }
            }
         }
         
         // The non-blocking attempt comes first only so a wait can be logged in debug mode before
         // blocking.
         if (!s.tryAcquire())
         {
            if (debug)
               log.info("Waiting for semaphore: " + getRunningContext(event));
            s.acquire();
         }
         
         // Set only once the permit is held, so the finally block releases only a permit this
         // thread acquired. The release happens as soon as executeQueued returns.
         taken = true;
         
         return executeQueued(event);
      }
      catch (InterruptedException e)
      {
         // The interrupt flag is restored, and the method returns null without calling
         // executeQueued.
         log.info("InterruptedException executing action: " + getID() + ". Execution stopped.");
         Thread.currentThread().interrupt();
      }
      finally
      {
         if (taken)
            s.release();
      }
      if (debug)
         log.info("Ended execution[" + getRunningContext(event) + "]");
      return null;
   }
}
