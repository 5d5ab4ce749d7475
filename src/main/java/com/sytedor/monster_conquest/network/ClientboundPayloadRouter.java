/*
 * Hands clientbound payloads to a client-only dispatcher class that is found by name at run time.
 * The first client call resolves its static dispatch method under a class lock and caches it. A
 * failure to resolve sets a flag that turns every later call into a no-op.
 */
package com.sytedor.monster_conquest.network;

import java.lang.reflect.Method;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 payload 路由器：通过反射调用客户端分发器（{@code ClientPayloadDispatcher}），
 * 使本类的字节码只以字符串形式引用客户端类名，服务端不会触发客户端类加载。
 * 反射只在 {@code dist == CLIENT} 时进行。
 */
public final class ClientboundPayloadRouter {

    /** 客户端分发器全限定名——<b>只能</b> 做为字符串出现在字节码里，禁止作为类常量。 */
    private static final String DISPATCHER_CLASS =
            "com.sytedor.monster_conquest.client.ClientPayloadDispatcher";

    /** 静态方法 {@code dispatch(CustomPacketPayload, IPayloadContext)} 的反射缓存。 */
    private static volatile Method cachedDispatch;

    private ClientboundPayloadRouter() {
    }

    /** 反射解析一旦失败就永远放弃，避免每包都付一次抛异常开销。 */
    private static volatile boolean reflectionFailed = false;

    /**
     * 把 payload 交给 {@code ClientPayloadDispatcher.dispatch}（反射调用）。
     * <p>仅在 {@code dist == CLIENT} 时工作；服务端调用为 no-op。反射解析或调用失败时静默丢弃。
     */
    public static void dispatch(CustomPacketPayload payload, IPayloadContext ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        if (reflectionFailed) {return;}
        Method m = cachedDispatch;
        if (m == null) {
            synchronized (ClientboundPayloadRouter.class) {
                // Re-read inside the lock so two threads do not both resolve and store the method.
                m = cachedDispatch;
                if (m == null) {
                    try {
                        Class<?> cls = Class.forName(DISPATCHER_CLASS);
                        m = cls.getMethod("dispatch", CustomPacketPayload.class, IPayloadContext.class);
                        cachedDispatch = m;
                    } catch (Throwable t) {
                        reflectionFailed = true;
                        return;
                    }
                }
            }
        }
        try {
            // dispatch is static, so the receiver argument is null.
            m.invoke(null, payload, ctx);
        } catch (Throwable invocationFailure) {
            // 调用失败时忽略，不向网络线程抛出
        }
    }
}
