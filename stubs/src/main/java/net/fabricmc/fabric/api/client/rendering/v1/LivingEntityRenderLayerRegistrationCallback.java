/*
 * The EVENT invoker hands each listener, in register order, the entity type, renderer, context and
 * a helper that adds render layers.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;

/**
 * Stand-in for the Fabric API's LivingEntityRenderLayerRegistrationCallback, not the real class:
 * fired by the stand-in {@code EntityRenderDispatcher} when it makes a renderer.
 */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>(listeners -> (type, renderer, helper, context) -> {
        for (LivingEntityRenderLayerRegistrationCallback listener : listeners) {
            listener.registerRenderLayers(type, renderer, helper, context);
        }
    });

    void registerRenderLayers(EntityType<?> entityType, EntityRenderer entityRenderer, RegistrationHelper registrationHelper,
            EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
