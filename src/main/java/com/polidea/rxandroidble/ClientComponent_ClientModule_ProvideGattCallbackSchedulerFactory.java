package com.polidea.rxandroidble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import rx.Scheduler;

public final class ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory implements Factory<Scheduler> {
  private final Provider<ExecutorService> executorServiceProvider;

  public ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory(
      Provider<ExecutorService> executorServiceProvider) {
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public Scheduler get() {
    return Preconditions.checkNotNull(
        ClientComponent.ClientModule.provideGattCallbackScheduler(executorServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Scheduler> create(Provider<ExecutorService> executorServiceProvider) {
    return new ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory(executorServiceProvider);
  }

  /** Proxies {@link ClientComponent.ClientModule#provideGattCallbackScheduler(ExecutorService)}. */
  public static Scheduler proxyProvideGattCallbackScheduler(ExecutorService executorService) {
    return ClientComponent.ClientModule.provideGattCallbackScheduler(executorService);
  }
}
