package io.confluent.rbacapi.utils;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Waits for the auth store's writes; their failures reach the exception mappers. */
public final class Futures {

  private static final long TIMEOUT_SECONDS = 30;

  private Futures() {
  }

  public static <T> T await(CompletionStage<T> stage)
      throws ExecutionException, TimeoutException, InterruptedException {
    return stage.toCompletableFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }
}
