// Stand-in for the landscape host's environment (not part of this project): the light of the hour.
package landscape;

public class Environment {
    public static class Light {
        private final Model model;

        Light(Model model) { this.model = model; }

        /** 1 from 8 to 18 o'clock, 0 from 21 to 5, and between them at dawn and dusk. */
        public float intensity() {
            float h = model.getHour();
            if (h < 5f || h > 21f) return 0f;
            if (h < 8f) return (h - 5f) / 3f;
            if (h > 18f) return (21f - h) / 3f;
            return 1f;
        }
    }

    private final Light light;

    Environment(Model model) { light = new Light(model); }

    public Light getLight() { return light; }
}
