package de.lormeren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.InputType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The mod's main menu: a tab per kind of cosmetic with its entries as cards, the options of what is
 * worn there, a preview of the player or the pet, and the settings. Widgets sit in menu pixels (one
 * GUI pixel is {@link #unit} of them); the screen paints them all in GUI pixels.
 */
public class CosmeticScreen extends Screen {
	static final String[] TABS = {"PETS", "TRICKS", "PETHATS", "PETAURAS", "WINGS", "CAPES", "BACKS", "HATS", "BANDS",
			"BALLOONS", "AURAS", "TRAILS", "STEPS", "EMOTES", "NAMES", "TAGS", "SETTINGS"};
	/** The swatch colours; the last is the rainbow. */
	private static final int[] SWATCHES = {0xFFFFFF, 0x1D1D21, 0xE74C3C, 0xF39C12, 0xF4D03F, 0x2ECC71, 0x1ABC9C,
			0x3498DB, 0x5B48C9, 0x9B59B6, 0xFF6FA5, 0x8B5A2B, PetLoadout.KEEP_COLOR};
	/** The mark of a favourite. */
	private static final String[] STAR = {"..#..", "#####", ".###.", ".#.#."};

	/** Where hover is drawn, in menu pixels: {-1, -1} is nowhere, null the real mouse. */
	static int[] clickTarget;
	/** GUI units per menu pixel: one over the GUI scale, set when the menu is laid out. */
	static float pixelScale = 1.0F;
	/**
	 * Icon sheets: the cell width and height in GUI pixels and the index of the first entry shown,
	 * read every frame; null shows the menu.
	 */
	static int[] sheetLayout;
	/**
	 * Hero shots: the preview's turn, the pet's pixels per block and the player's size as parts of
	 * the screen height, the pet's distance from the centre as a part of the width, and the player's
	 * height offset; null shows the menu.
	 */
	static float[] layoutScales;
	/** The preview's turn for the site shots, or null. */
	static Float siteTurn;
	private static String tab = "PETS";
	private static String search = "";

	private final long openedAt = Util.getMillis();
	private final List<Label> labels = new ArrayList<>();
	/** Menu pixels per GUI pixel. */
	private int unit = 1;
	private int firstRow;
	private int[] grid = {1, 1};
	private int[] preview = new int[4];
	private int focused = -1;
	private boolean laidOut;
	private boolean secondColour;
	private float hue;
	private float saturation;
	private float brightness = 1.0F;
	/** walk, player or pet; null follows the tab. */
	private String view;

	public CosmeticScreen() {
		super(Component.translatable("lormeren.menu.title"));
	}

	static void setTab(String name) {
		tab = name;
	}

	static void setSearch(String text) {
		search = text;
	}

	/** The titles of the current tab's entries in order, null for "none". */
	List<String> entryTitles() {
		return entries().stream().map(entry -> entry.key() == null ? null : entry.title().getString()).toList();
	}

	/** Columns and rows of entries on one page: the icon sheet's, else the menu's. */
	int[] gridSize() {
		return sheetLayout == null ? grid.clone()
				: new int[]{Math.max(1, width / sheetLayout[0]), Math.max(1, height / sheetLayout[1])};
	}

	@Override
	protected void init() {
		unit = UiPainter.guiScale = Math.max(1, this.minecraft.getWindow().getGuiScale());
		pixelScale = 1.0F / unit;
		labels.clear();
		if (!laidOut) loadHsb();
		int panelWidth = Math.max(100, width * 3 / 10);
		int panelX = width - 4 - panelWidth;
		// The keyboard reaches the entries first, then the tabs, then the panel.
		if (tab.equals("SETTINGS")) layoutSettings(66, panelX - 70);
		else layoutEntries(66, panelX - 70);
		laidOut = true;
		int tabHeight = Math.min(13, (height - 8) / TABS.length);
		for (int i = 0; i < TABS.length; i++) {
			String name = TABS[i];
			addRenderableWidget(new Button(4, 4 + i * tabHeight, 58, tabHeight - 1,
					Component.translatable("lormeren.tab." + name.toLowerCase(Locale.ROOT)), () -> {
						tab = name;
						firstRow = 0;
						editColour(false);
					}, () -> tab.equals(name)));
		}
		layoutPanel(panelX, panelWidth);
		focused = Math.min(focused, children().size() - 1);
	}

	private void layoutEntries(int left, int span) {
		addRenderableWidget(new EditBox(left, 4, span, 12, Component.translatable("lormeren.option.search"), search, 32,
				text -> {
					search = text;
					firstRow = 0;
					relayout();
				}));
		int top = 20;
		if (tab.equals("CAPES")) {
			HemShape[] cuts = HemShape.values();
			int perRow = (cuts.length + 1) / 2;
			for (int i = 0; i < cuts.length; i++) {
				HemShape cut = cuts[i];
				addRenderableWidget(new Button(left + i % perRow * span / perRow, top + i / perRow * 12, span / perRow - 1, 11,
						Component.translatable("lormeren.cut." + cut.getSerializedName()), saving(() ->
								CosmeticConfig.getInstance().setCapeCut(cut)), () -> CosmeticConfig.getInstance().capeCut == cut));
			}
			top += 26;
		}
		boolean tricks = tab.equals("TRICKS");
		boolean words = tab.equals("NAMES") || tab.equals("TAGS");
		int columns = tricks ? 1 : Math.max(1, span / (words ? 76 : 36));
		int cellWidth = span / columns;
		int cellHeight = tricks ? 14 : words ? 22 : 36;
		grid = new int[]{columns, Math.max(1, (height - 4 - top) / cellHeight)};
		List<Entry> entries = entries();
		// A menu opens on the page that shows what is worn.
		for (int i = 0; !laidOut && i < entries.size(); i++) {
			if (isChosen(entries.get(i)) && i / columns >= grid[1]) firstRow = i / columns;
		}
		firstRow = Mth.clamp(firstRow, 0, Math.max(0, (entries.size() + columns - 1) / columns - grid[1]));
		for (int i = firstRow * columns; i < Math.min(entries.size(), (firstRow + grid[1]) * columns); i++) {
			int x = left + i % columns * cellWidth;
			int y = top + (i / columns - firstRow) * cellHeight;
			addRenderableWidget(tricks ? new TrickCard(entries.get(i), x, y, cellWidth - 2, cellHeight - 2)
					: new EntryCard(entries.get(i), x, y, cellWidth - 2, cellHeight - 2));
		}
	}

	private void layoutSettings(int left, int span) {
		CosmeticConfig config = CosmeticConfig.getInstance();
		int half = span / 2;
		setting(left, 4, half, "lormeren.option.update", () -> config.autoUpdate = !config.autoUpdate, () -> config.autoUpdate);
		setting(left + half, 4, half, "lormeren.option.follow", () -> config.outfit.follow = !config.outfit.follow,
				() -> config.outfit.follow);
		setting(left, 18, half, "lormeren.side.left", () -> config.outfit.leftSide = true, () -> config.outfit.leftSide);
		setting(left + half, 18, half, "lormeren.side.right", () -> config.outfit.leftSide = false, () -> !config.outfit.leftSide);
		int y = 32;
		for (int i = 0; i < CosmeticConfig.SAVED_SLOTS; i++, y += 14) {
			int slot = i;
			labels.add(new Label(Component.translatable("lormeren.outfit.slot", i + 1), left + 2, y + 2));
			setting(left + span / 3, y, span / 3, "lormeren.outfit.save", () -> config.saved[slot] = config.outfit.copy(),
					() -> config.saved[slot] != null);
			setting(left + span * 2 / 3, y, span / 3, "lormeren.outfit.wear", () -> {
				if (config.saved[slot] != null) config.outfit = config.saved[slot].copy();
			}, null);
		}
		setting(left, y, half, "lormeren.outfit.random", this::randomOutfit, null);
		setting(left + half, y, half, "lormeren.outfit.clear", () -> {
			config.setPet(null);
			for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) config.setItem(slot, null);
		}, null);
		setting(left, y + 14, half, "lormeren.site.shop", () -> {
			if (BackendClient.getOnlineSite() != null) BackendClient.openUrl(BackendClient.getOnlineSite() + "/shop");
		}, null);
		setting(left + half, y + 14, half, "lormeren.site.link", BackendClient::requestLink, null);
	}

	private void setting(int x, int y, int width, String key, Runnable action, BooleanSupplier active) {
		addRenderableWidget(new Button(x, y, width - 2, 12, Component.translatable(key), saving(action), active));
	}

	/** The preview and under it the views and the options of what the tab has worn. */
	private void layoutPanel(int x, int width) {
		PetLoadout.ItemSlot slot = slotOf(tab);
		PetLoadout.EquippedItem item = worn();
		boolean pet = tab.equals("PETS") && PetRegistry.getPet(outfit().petType) != null;
		boolean text = pet || item != null && (slot == PetLoadout.ItemSlot.CAPE || slot == PetLoadout.ItemSlot.BAND
				|| slot == PetLoadout.ItemSlot.BACK || slot == PetLoadout.ItemSlot.TAG);
		int sliders = slot == PetLoadout.ItemSlot.WINGS ? 2 : 1;
		int y = height - 16 - (pet || item != null ? sliders * 11 + 55 + (text ? 14 : 0) : 0);
		preview = new int[]{x, 4, x + width, y - 2};
		for (int i = 0; i < 3; i++) {
			String shown = new String[]{"walk", "player", "pet"}[i];
			addRenderableWidget(new Button(x + i * width / 3, y, width / 3 - 1, 11, Component.translatable("lormeren.view." + shown),
					() -> view = shown, () -> shown.equals(shownView())));
		}
		if (!pet && item == null) return;
		y += 13;
		if (pet) {
			addRenderableWidget(new Slider(x, y, width, "lormeren.option.size", PetLoadout.MIN_PET_SIZE, PetLoadout.MAX_PET_SIZE,
					() -> outfit().petSize, value -> outfit().petSize = (float) value));
		} else {
			addRenderableWidget(new Slider(x, y, width, "lormeren.option.size", slot.minScale, slot.maxScale,
					() -> worn().size, value -> worn().size = (float) value));
		}
		if (slot == PetLoadout.ItemSlot.WINGS) {
			addRenderableWidget(new Slider(x, y + 11, width, "lormeren.option.height", -1.0F, 1.0F,
					() -> worn().height, value -> worn().height = (float) value));
		}
		y += sliders * 11;
		addRenderableWidget(new Button(x, y, width / 3 - 1, 11, Component.translatable("lormeren.option.color"), () -> editColour(false),
				() -> !secondColour));
		addRenderableWidget(new Button(x + width / 3, y, width / 3 - 1, 11, Component.translatable("lormeren.option.color2"), () -> editColour(true),
				() -> secondColour));
		addRenderableWidget(new Button(x + width * 2 / 3, y, width / 3 - 1, 11, Component.translatable("lormeren.option.color.reset"),
				() -> {
					setColour(PetLoadout.NO_COLOR);
					loadHsb();
				}, null));
		addRenderableWidget(new ShadeSquare(x, y + 12, width, 22));
		addRenderableWidget(new HueBar(x, y + 36, width, 6));
		for (int i = 0; i < SWATCHES.length; i++) {
			addRenderableWidget(new Swatch(SWATCHES[i], x + i * width / SWATCHES.length, y + 44, width / SWATCHES.length - 1, 9));
		}
		if (text) {
			addRenderableWidget(new EditBox(x, y + 55, width, 12, Component.translatable(pet ? "lormeren.option.name" : "lormeren.option.text"),
					pet ? outfit().petName : item.text, pet ? PetLoadout.MAX_PET_NAME : PetLoadout.MAX_TAG_LENGTH, value -> {
						if (pet) outfit().petName = PetLoadout.sanitizePetName(value);
						else worn().text = slot == PetLoadout.ItemSlot.TAG ? PetLoadout.sanitizeText(value) : PetLoadout.sanitizeItemText(value);
						CosmeticConfig.getInstance().save();
					}));
		}
	}

	/** Lays the menu out again from the current state; the focus stays on the widget at the same place. */
	private void relayout() {
		AbstractWidget was = focusedWidget();
		init(this.minecraft, width, height);
		for (int i = 0; was != null && i < children().size(); i++) {
			AbstractWidget now = children().get(i);
			if (now.getClass() == was.getClass() && now.getX() == was.getX() && now.getY() == was.getY()
					&& now.getMessage().getString().equals(was.getMessage().getString())) focused = i;
		}
	}

	private static Runnable saving(Runnable action) {
		return () -> {
			action.run();
			CosmeticConfig.getInstance().save();
		};
	}

	private static PetLoadout outfit() {
		return CosmeticConfig.getInstance().outfit;
	}

	/** The slot a tab chooses for; null for PETS, TRICKS, EMOTES and SETTINGS. */
	private static PetLoadout.ItemSlot slotOf(String name) {
		return switch (name) {
			case "PETS", "TRICKS", "EMOTES", "SETTINGS" -> null;
			case "WINGS", "STEPS" -> PetLoadout.ItemSlot.valueOf(name);
			default -> PetLoadout.ItemSlot.valueOf(name.substring(0, name.length() - 1));
		};
	}

	/** What the current tab's slot has worn, or null. */
	private static PetLoadout.EquippedItem worn() {
		PetLoadout.ItemSlot slot = slotOf(tab);
		return slot == null ? null : outfit().getItem(slot);
	}

	private String shownView() {
		return view != null ? view : List.of("PETS", "TRICKS", "PETHATS", "PETAURAS").contains(tab) ? "pet" : "player";
	}

	private List<Entry> entries() {
		List<Entry> entries = new ArrayList<>();
		PetLoadout.ItemSlot slot = slotOf(tab);
		if (tab.equals("PETS") || slot != null) {
			entries.add(new Entry(null, Component.translatable(slot == null ? "lormeren.pet.none" : "lormeren.item.none"), null,
					CosmeticRarity.COMMON, false));
		}
		PetDefinition current = PetRegistry.getPet(outfit().petType);
		switch (tab) {
			case "PETS" -> CosmeticClientMod.getPets().forEach(pet -> entries.add(new Entry("pet/" + pet.id(), pet.displayName(), pet,
					CosmeticRarity.ofPet(pet), !AllowList.isDefAllowed(pet))));
			case "TRICKS" -> {
				if (current != null) CompanionController.getAvailableMoves(current).forEach(move -> entries.add(new Entry(
						"trick/" + move.id(), Component.translatable("lormeren.trick." + move.id()), move, CosmeticRarity.COMMON, false)));
			}
			case "EMOTES" -> {
				for (Emote emote : Emote.values()) {
					entries.add(new Entry("emote/" + emote.getId(), emote.getDisplayName(), emote, emote.rarity,
							!AllowList.isCosmeticAllowed(emote)));
				}
			}
			default -> {
				for (CosmeticEntry item : CosmeticRegistry2.getCosmetics(slot)) {
					// Named as in the catalogue: a tag's own text, else the language key.
					Component title = item.tag() != null && !item.tag().text().isEmpty() ? Component.literal(item.tag().text())
							: Component.translatableWithFallback("lormeren." + slot.baseSlot().toKey() + "." + item.id(), item.id());
					entries.add(new Entry(item.path(), title, item, CosmeticRarity.ofCosmetic(item), !AllowList.isItemAllowed(item)));
				}
			}
		}
		// The search matches a title or a rarity, e.g. "leg" the legendary entries.
		String needle = search.toLowerCase(Locale.ROOT);
		entries.removeIf(entry -> !needle.isEmpty() && (entry.key() == null
				|| !(entry.title().getString() + " " + entry.rarity().getDisplayName().getString()).toLowerCase(Locale.ROOT).contains(needle)));
		return entries;
	}

	private boolean isChosen(Entry entry) {
		PetLoadout.EquippedItem worn = worn();
		return switch (entry.item()) {
			case null -> slotOf(tab) == null ? outfit().petType == null : worn == null;
			case PetDefinition pet -> pet.id().equals(outfit().petType);
			case CosmeticEntry item -> worn != null && item.id().equals(worn.itemId);
			case Emote emote -> EmoteAnimator.currentEmote(CosmeticRenderer.getLocalData()) == emote;
			default -> false;
		};
	}

	/** Wears the entry, or plays it for emotes; a locked one is left alone. */
	private void choose(Entry entry) {
		if (entry.locked()) return;
		CosmeticConfig config = CosmeticConfig.getInstance();
		PlayerCosmeticState local = CosmeticRenderer.getLocalData();
		switch (entry.item()) {
			case Emote emote -> {
				if (EmoteAnimator.currentEmote(local) == emote) EmoteAnimator.stopEmote(local);
				else EmoteAnimator.startEmote(local, emote);
				return;
			}
			case PetDefinition pet -> config.setPet(pet.id());
			case CosmeticEntry item -> config.setItem(slotOf(tab), item.id());
			case null -> {
				if (slotOf(tab) == null) config.setPet(null);
				else config.setItem(slotOf(tab), null);
			}
			default -> {
			}
		}
		editColour(false);
		config.save();
	}

	/** A pet and an item in every slot, each drawn from what may be worn; a slot stays empty half the time. */
	private void randomOutfit() {
		CosmeticConfig config = CosmeticConfig.getInstance();
		ThreadLocalRandom random = ThreadLocalRandom.current();
		List<PetDefinition> pets = CosmeticClientMod.getPets().stream().filter(AllowList::isDefAllowed).toList();
		config.setPet(pets.isEmpty() ? null : pets.get(random.nextInt(pets.size())).id());
		for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
			List<CosmeticEntry> items = CosmeticRegistry2.getCosmetics(slot).stream().filter(AllowList::isItemAllowed).toList();
			config.setItem(slot, items.isEmpty() || random.nextBoolean() ? null : items.get(random.nextInt(items.size())).id());
		}
	}

	/** The colour being edited: the first or second of the worn item, or of the pet on PETS. */
	private int colour() {
		PetLoadout.EquippedItem item = worn();
		return item != null ? (secondColour ? item.color2 : item.color) : secondColour ? outfit().petColor2 : outfit().petColor;
	}

	private void setColour(int rgb) {
		PetLoadout.EquippedItem item = worn();
		if (item != null && secondColour) item.color2 = rgb;
		else if (item != null) item.color = rgb;
		else if (secondColour) outfit().petColor2 = rgb;
		else outfit().petColor = rgb;
		CosmeticConfig.getInstance().save();
	}

	/** Switches between the first and the second colour and takes its hue, saturation and brightness. */
	private void editColour(boolean second) {
		secondColour = second;
		loadHsb();
	}

	/** Takes hue, saturation and brightness from the colour being edited; an unset one counts as white. */
	private void loadHsb() {
		float[] hsv = CosmeticTextures.rgbToHsv(colour() < 0 ? 0xFFFFFF : colour());
		brightness = hsv[2];
		saturation = hsv[1];
		if (hsv[1] > 0) hue = hsv[0];
	}

	private void applyHsb() {
		setColour(CosmeticTextures.hsvToRgbInt(hue, saturation, brightness));
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int x = Math.round((float) (event.x() / pixelScale));
		int y = Math.round((float) (event.y() / pixelScale));
		focused = -1;
		for (int i = 0; i < children().size(); i++) {
			if (children().get(i) instanceof Button button && contains(button, x, y)) {
				// A click gives the keyboard to a text box only.
				focused = button instanceof EditBox ? i : -1;
				press(button, (x - button.getX()) / (float) Math.max(1, button.getWidth() - 1),
						(y - button.getY()) / (float) Math.max(1, button.getHeight() - 1));
				return true;
			}
		}
		return false;
	}

	private void press(Button button, float fx, float fy) {
		button.press(fx, fy);
		relayout();
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// A row per step; the layout keeps the rows in range.
		firstRow -= (int) scrollY;
		relayout();
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (focusedWidget() instanceof EditBox box) {
			box.type(event.codepoint());
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		switch (event.key()) {
			// Tab, or with Shift back.
			case 258 -> focused = Math.floorMod(focused + ((event.modifiers() & 1) != 0 ? -1 : 1), children().size());
			case 262, 263, 264, 265 -> moveFocus(event.key() == 262 ? 1 : event.key() == 263 ? -1 : 0,
					event.key() == 264 ? 1 : event.key() == 265 ? -1 : 0);
			case 257, 335 -> {
				if (focusedWidget() instanceof Button button) press(button, 0.5F, 0.5F);
			}
			case 259 -> {
				if (focusedWidget() instanceof EditBox box) box.erase();
			}
			default -> {
				return super.keyPressed(event);
			}
		}
		return true;
	}

	/** Moves the focus to the nearest widget in the arrow's direction, preferring those in line. */
	private void moveFocus(int dx, int dy) {
		if (focused < 0) {
			focused = 0;
			return;
		}
		AbstractWidget from = children().get(focused);
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < children().size(); i++) {
			AbstractWidget to = children().get(i);
			int ax = to.getX() + to.getWidth() / 2 - from.getX() - from.getWidth() / 2;
			int ay = to.getY() + to.getHeight() / 2 - from.getY() - from.getHeight() / 2;
			int along = ax * dx + ay * dy;
			int score = along + 2 * Math.abs(ax * dy + ay * dx);
			if (along > 0 && score < best) {
				best = score;
				focused = i;
			}
		}
	}

	private AbstractWidget focusedWidget() {
		return focused >= 0 && focused < children().size() ? children().get(focused) : null;
	}

	private static boolean contains(AbstractWidget widget, int x, int y) {
		return x >= widget.getX() && x < widget.getRight() && y >= widget.getY() && y < widget.getBottom();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, this.width, this.height, 0xF0101218);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// 50 ms per unit, i.e. 20 units per second like game ticks.
		float time = (Util.getMillis() - openedAt) / 50.0F;
		if (sheetLayout != null) {
			int[] size = gridSize();
			List<Entry> entries = entries();
			int top = height / 2 - size[1] * sheetLayout[1] / 2;
			for (int i = 0; i < size[0] * size[1] && sheetLayout[2] + i < entries.size(); i++) {
				int x = i % size[0] * sheetLayout[0];
				int y = top + i / size[0] * sheetLayout[1];
				drawCard(graphics, entries.get(sheetLayout[2] + i), x, y, x + sheetLayout[0], y + sheetLayout[1], false, false, time);
			}
			return;
		}
		if (layoutScales != null) {
			drawPreview(graphics, 0, 0, width, height, layoutScales, partialTick, time);
			return;
		}
		int[] pointer = clickTarget != null ? clickTarget : new int[]{Math.round(mouseX / pixelScale), Math.round(mouseY / pixelScale)};
		UiPainter.fillRoundRect(graphics, preview[0], preview[1], preview[2], preview[3], 6, 0xFF161922);
		drawPreview(graphics, preview[0], preview[1], preview[2], preview[3], null, partialTick, time);
		Button hovered = null;
		for (AbstractWidget widget : children()) {
			Button button = (Button) widget;
			if (contains(button, pointer[0], pointer[1])) hovered = button;
			button.draw(graphics, button == hovered, time);
		}
		for (Label label : labels) graphics.text(this.font, label.text().getString(), label.x(), label.y(), 0xFFA4ACBD, false);
		if (tab.equals("CAPES") || tab.equals("SETTINGS")) {
			UpdateNotifier.render(graphics, this.font, preview[0], preview[1], preview[2] - preview[0]);
		}
		if (focusedWidget() instanceof Button button && this.minecraft.getLastInputType() == InputType.KEYBOARD_TAB) {
			UiPainter.fillAndOutline(graphics, button.left() - 1, button.top() - 1, button.right() + 1, button.bottom() + 1, 3, 0, 0xFFFFFFFF);
		}
		if (hovered instanceof EntryCard card && card.entry.key() != null) drawTooltip(graphics, card.entry, pointer[0] / unit, pointer[1] / unit);
	}

	/** The player with the pet beside, or the pet alone (standing or walking), as the view says. */
	private void drawPreview(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float[] hero, float partialTick, float time) {
		PlayerCosmeticState local = CosmeticRenderer.getLocalData();
		PetDefinition pet = PetRegistry.getPet(local.loadout.petType);
		float turn = hero != null ? hero[0] : siteTurn != null ? siteTurn : List.of("WINGS", "CAPES", "BACKS").contains(tab) ? 200.0F : 20.0F;
		int w = x1 - x0;
		int h = y1 - y0;
		if (hero == null && !shownView().equals("player") || this.minecraft.player == null) {
			if (pet != null) drawPet(graphics, local, pet, x0, y0, x1, y1, turn, shownView().equals("walk"),
					fit(pet, w, h) * local.loadout.petSize / PetLoadout.MAX_PET_SIZE, partialTick, time);
			return;
		}
		EntityPreview.drawEntity(graphics, x0, y0, x1, y1, hero != null ? h / hero[2] : Math.min(h / 2.9F, w / 1.6F),
				hero != null ? hero[4] : 1.05F, turn, 0.0F, this.minecraft.player, false);
		if (pet != null) {
			int centre = hero != null ? x0 + w / 2 - Math.round(w / hero[3]) : x0 + w / 4;
			drawPet(graphics, local, pet, centre - w / 4, y0 + h / 2, centre + w / 4, y1, turn, false,
					hero != null ? h / hero[1] : fit(pet, w / 2, h / 2) * local.loadout.petSize / PetLoadout.MAX_PET_SIZE, partialTick, time);
		}
	}

	private static float fit(PetDefinition pet, int width, int height) {
		return PetPictureState.boundsOf(PetRegistry.getModel(pet)).fitScale(width * 0.8F, height * 0.7F, 13.0F);
	}

	private static void drawPet(GuiGraphicsExtractor graphics, PlayerCosmeticState local, PetDefinition pet, int x0, int y0, int x1,
			int y1, float turn, boolean walk, float pixelsPerBlock, float partialTick, float time) {
		CreatureModel.AnimState anim = new CreatureModel.AnimState();
		anim.time = time;
		if (walk) {
			anim.walkAmount = 1.0F;
			anim.walkPhase = time * 0.6F;
		}
		PetPictureState.submitPet(graphics, pet, local.loadout, anim, local.animator.getMovePose(partialTick, time, true), turn, 13.0F,
				pixelsPerBlock, 0.0F, 0.0F, 1.0F, x0, y0, x1, y1);
	}

	private void drawCard(GuiGraphicsExtractor graphics, Entry entry, int x0, int y0, int x1, int y1, boolean hovered, boolean labelled,
			float time) {
		boolean chosen = isChosen(entry);
		int rarity = entry.rarity() == CosmeticRarity.COMMON ? 0xFF3A4052 : entry.rarity().argbColor;
		if (hovered) UiPainter.drawShadow(graphics, x0, y0, x1, y1, 4, 3, ARGB.color(120, rarity));
		UiPainter.fillAndOutline(graphics, x0, y0, x1, y1, 4, hovered ? 0xFF252A38 : 0xFF1A1D27, chosen ? 0xFFFFFFFF : rarity);
		// Name styles and tags show their words as the picture.
		labelled &= !(entry.item() instanceof CosmeticEntry item && (item.name() != null || item.tag() != null));
		int bottom = labelled ? y1 - 10 : y1 - 1;
		drawIcon(graphics, entry, x0 + 1, y0 + 1, x1 - 1, bottom, time);
		if (labelled) {
			graphics.centeredText(this.font, UiPainter.ellipsize(this.font, entry.title().getString(), x1 - x0 - 4), (x0 + x1) / 2, y1 - 10,
					chosen ? 0xFFFFFFFF : 0xFFA4ACBD);
		}
		if (entry.locked()) {
			UiPainter.fillRoundRect(graphics, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 4, 0x9610131A);
			UiPainter.drawPixelGlyphCentered(graphics, UiPainter.glyphFive, (x0 + x1) / 2, (y0 + bottom) / 2, 0xFFA4ACBD);
		}
		if (entry.key() != null && CosmeticConfig.getInstance().isFavorite(entry.key())) {
			UiPainter.drawPixelGlyphCentered(graphics, STAR, x1 - 5, y0 + 5, 0xFFFFD75E);
		}
	}

	private void drawIcon(GuiGraphicsExtractor graphics, Entry entry, int x0, int y0, int x1, int y1, float time) {
		int w = x1 - x0;
		int h = y1 - y0;
		int centreX = (x0 + x1) / 2;
		CreatureModel.AnimState anim = new CreatureModel.AnimState();
		anim.time = time;
		switch (entry.item()) {
			case null -> UiPainter.drawPixelGlyphCentered(graphics, UiPainter.glyphEight, centreX, (y0 + y1) / 2, 0xFF6D7588);
			case PetDefinition pet -> PetPictureState.submitPetAt(graphics, pet, -1, -1, anim, PetEmote.PetPose.ZERO, 25.0F, 13.0F,
					fit(pet, w, h), 0.0F, 0.0F, 1.0F, x0, y0, x1, y1);
			case Emote emote -> {
				if (this.minecraft.player != null) EntityPreview.drawEntityState(graphics, x0, y0, x1, y1, h / 2.9F, 1.1F, 20.0F, 0.0F, 5.0F,
						this.minecraft.player, false, new EmoteAnimator.EmoteState(emote, time));
			}
			case CosmeticEntry item when item.effect() != null -> {
				// Particles behind the stand, the stand, then those in front.
				float scale = h / 2.6F;
				ParticleDrawer.draw(graphics, item.effect(), item.color(), centreX, y1 - 2, scale, 1.0F, 25.0F, time, true, 2);
				ParticleDrawer.drawStem(graphics, centreX, y1 - 2, scale);
				ParticleDrawer.draw(graphics, item.effect(), item.color(), centreX, y1 - 2, scale, 1.0F, 25.0F, time, false, 2);
			}
			case CosmeticEntry item when item.model() != null -> PetPictureState.submitPreview(graphics, item.model(),
					CosmeticTextures.colourCosmetic(item, CosmeticTextures.CARD_KEY, item.color(), item.color2()), 1.0F, anim,
					PetEmote.PetPose.ZERO, List.of("WINGS", "BACKS").contains(tab) ? 200.0F : 25.0F, 13.0F,
					PetPictureState.boundsOf(item.model()).fitScale(w * 0.8F, h * 0.8F, 13.0F), 0.0F, 0.0F, 1.0F, x0, y0, x1, y1);
			case CosmeticEntry item when item.cape() != null -> {
				UiPainter.fillRoundRect(graphics, centreX - w / 5, y0 + h / 8, centreX + w / 5, y1 - h / 8, 2, 0xFF000000 | item.color());
				graphics.fill(centreX - w / 5, y1 - h / 4, centreX + w / 5, y1 - h / 8, 0xFF000000 | item.color2());
			}
			case CosmeticEntry item when item.name() != null || item.tag() != null -> graphics.centeredText(this.font,
					UiPainter.ellipsize(this.font, entry.title().getString(), w - 4), centreX, (y0 + y1) / 2 - 4, 0xFF000000 | item.color());
			default -> UiPainter.fillRoundRect(graphics, centreX - 6, (y0 + y1) / 2 - 6, centreX + 6, (y0 + y1) / 2 + 6, 3,
					entry.item() instanceof CosmeticEntry item ? 0xFF000000 | item.color() : 0xFF3A4052);
		}
	}

	private void drawTooltip(GuiGraphicsExtractor graphics, Entry entry, int x, int y) {
		Component second = !entry.locked() ? entry.rarity().getDisplayName()
				: entry.item() instanceof CosmeticEntry item && AllowList.isUnavailable(item) ? Component.translatable("lormeren.menu.text")
				: Component.translatable("lormeren.wheel.locked");
		int w = Math.max(this.font.width(entry.title()), this.font.width(second)) + 8;
		x = Math.min(x + 8, width - w - 2);
		y = Math.min(y + 8, height - 26);
		UiPainter.fillAndOutline(graphics, x, y, x + w, y + 24, 3, 0xF0101218, entry.rarity().argbColor);
		graphics.text(this.font, entry.title().getString(), x + 4, y + 3, 0xFFFFFFFF, false);
		graphics.text(this.font, second.getString(), x + 4, y + 13, entry.locked() ? 0xFF6D7588 : entry.rarity().argbColor, false);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** One choice on a tab: a pet, an item, an emote or a trick; a null item is "none". */
	private record Entry(String key, Component title, Object item, CosmeticRarity rarity, boolean locked) {
	}

	private record Label(Component text, int x, int y) {
	}

	/** A control with its label; the arguments are in GUI pixels, the widget keeps menu pixels. */
	private class Button extends AbstractWidget {
		private final Runnable action;
		private final BooleanSupplier active;

		Button(int x, int y, int width, int height, Component label, Runnable action, BooleanSupplier active) {
			super(x * unit, y * unit, width * unit, height * unit, label);
			this.action = action;
			this.active = active;
		}

		/** Pressed at a fraction of its width and height. */
		void press(float fx, float fy) {
			action.run();
		}

		int left() {
			return getX() / unit;
		}

		int top() {
			return getY() / unit;
		}

		int right() {
			return getRight() / unit;
		}

		int bottom() {
			return getBottom() / unit;
		}

		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			boolean on = active != null && active.getAsBoolean();
			UiPainter.fillAndOutline(graphics, left(), top(), right(), bottom(), 3, hovered ? 0xFF252A38 : 0xFF1A1D27,
					on ? 0xFF8FB4FF : 0xFF2B3040);
			graphics.centeredText(font, UiPainter.ellipsize(font, getMessage().getString(), right() - left() - 4), (left() + right()) / 2,
					(top() + bottom()) / 2 - 4, on ? 0xFFFFFFFF : 0xFFA4ACBD);
		}
	}

	private class EntryCard extends Button {
		private final Entry entry;

		EntryCard(Entry entry, int x, int y, int width, int height) {
			super(x, y, width, height, entry.title(), null, null);
			this.entry = entry;
		}

		@Override
		void press(float fx, float fy) {
			// The top right corner holds the favourite star.
			if (entry.key() != null && (1 - fx) * (getWidth() - 1) < 9 * unit && fy * (getHeight() - 1) < 9 * unit) {
				CosmeticConfig.getInstance().toggleFavorite(entry.key());
				CosmeticConfig.getInstance().save();
			} else {
				choose(entry);
			}
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			drawCard(graphics, entry, left(), top(), right(), bottom(), hovered, true, time);
		}
	}

	/** A trick's row: the pet plays it, the box at the right keeps it among the pet's own, the star makes it the favourite. */
	private class TrickCard extends Button {
		private final PetEmote move;

		TrickCard(Entry entry, int x, int y, int width, int height) {
			super(x, y, width, height, entry.title(), null, null);
			this.move = (PetEmote) entry.item();
		}

		@Override
		void press(float fx, float fy) {
			PetLoadout outfit = outfit();
			PetDefinition pet = PetRegistry.getPet(outfit.petType);
			float fromRight = (1 - fx) * (getWidth() - 1) / unit;
			if (fromRight < 5) {
				outfit.favorite = move.id().equals(outfit.favorite) ? null : move.id();
			} else if (fromRight < 13) {
				// The first change starts from the species' own tricks.
				if (outfit.tricks == null) outfit.tricks = new ArrayList<>(pet.tricks().stream().map(PetEmote::id).toList());
				if (!outfit.tricks.remove(move.id())) outfit.tricks.add(move.id());
			} else {
				CosmeticRenderer.getLocalData().animator.startMove(pet, move);
				return;
			}
			CosmeticConfig.getInstance().save();
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			PetLoadout outfit = outfit();
			PetDefinition pet = PetRegistry.getPet(outfit.petType);
			boolean playing = CosmeticRenderer.getLocalData().animator.getCurrentMove() == move;
			boolean own = outfit.tricks == null ? pet != null && pet.tricks().contains(move) : outfit.tricks.contains(move.id());
			int middle = (top() + bottom()) / 2;
			UiPainter.fillAndOutline(graphics, left(), top(), right(), bottom(), 3, hovered ? 0xFF252A38 : 0xFF1A1D27,
					playing ? 0xFF8FB4FF : 0xFF2B3040);
			graphics.text(font, getMessage().getString(), left() + 4, middle - 4, playing ? 0xFFFFFFFF : 0xFFA4ACBD, false);
			UiPainter.fillAndOutline(graphics, right() - 12, middle - 3, right() - 6, middle + 3, 1, own ? 0xFF8FB4FF : 0, 0xFF6D7588);
			UiPainter.drawPixelGlyphCentered(graphics, STAR, right() - 3, middle, move.id().equals(outfit.favorite) ? 0xFFFFD75E : 0xFF3A4052);
		}
	}

	private class Slider extends Button {
		private final float min;
		private final float max;
		private final DoubleSupplier value;
		private final DoubleConsumer setter;

		Slider(int x, int y, int width, String key, float min, float max, DoubleSupplier value, DoubleConsumer setter) {
			super(x, y, width, 10, Component.translatable(key), null, null);
			this.min = min;
			this.max = max;
			this.value = value;
			this.setter = setter;
		}

		@Override
		void press(float fx, float fy) {
			setter.accept(min + fx * (max - min));
			CosmeticConfig.getInstance().save();
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			int knob = left() + Math.round((float) (value.getAsDouble() - min) / (max - min) * (right() - left() - 1));
			UiPainter.fillRoundRect(graphics, left(), top() + 3, right(), bottom() - 3, 1, 0xFF2B3040);
			graphics.fill(knob - 1, top(), knob + 2, bottom(), hovered ? 0xFFFFFFFF : 0xFFA4ACBD);
			graphics.centeredText(font, String.format(Locale.ROOT, "%s %.2f", getMessage().getString(), value.getAsDouble()),
					(left() + right()) / 2, top() + 1, 0xFFE0E4EE);
		}
	}

	private class HueBar extends Button {
		HueBar(int x, int y, int width, int height) {
			super(x, y, width, height, Component.empty(), null, null);
		}

		@Override
		void press(float fx, float fy) {
			hue = fx;
			// A hue picked on white or grey gives the full colour.
			if (saturation == 0) saturation = 1.0F;
			applyHsb();
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			for (int x = left(); x < right(); x += 2) {
				graphics.fill(x, top(), x + 2, bottom(), 0xFF000000 | CosmeticTextures.hsvToRgbInt((x - left()) / (float) (right() - left()), 1, 1));
			}
			int at = left() + Math.round(hue * (right() - left() - 1));
			graphics.fill(at, top() - 1, at + 1, bottom() + 1, 0xFFFFFFFF);
		}
	}

	/** Saturation from left to right, brightness from bottom to top, at the picked hue. */
	private class ShadeSquare extends Button {
		ShadeSquare(int x, int y, int width, int height) {
			super(x, y, width, height, Component.empty(), null, null);
		}

		@Override
		void press(float fx, float fy) {
			saturation = fx;
			brightness = 1 - fy;
			applyHsb();
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			for (int x = left(); x < right(); x += 3) {
				for (int y = top(); y < bottom(); y += 3) {
					graphics.fill(x, y, Math.min(x + 3, right()), Math.min(y + 3, bottom()), 0xFF000000 | CosmeticTextures.hsvToRgbInt(hue,
							(x - left()) / (float) (right() - left()), 1 - (y - top()) / (float) (bottom() - top())));
				}
			}
			int x = left() + Math.round(saturation * (right() - left() - 1));
			int y = top() + Math.round((1 - brightness) * (bottom() - top() - 1));
			UiPainter.fillAndOutline(graphics, x - 2, y - 2, x + 3, y + 3, 1, 0, 0xFFFFFFFF);
		}
	}

	private class Swatch extends Button {
		private final int colour;

		Swatch(int colour, int x, int y, int width, int height) {
			super(x, y, width, height, Component.empty(), null, null);
			this.colour = colour;
		}

		@Override
		void press(float fx, float fy) {
			setColour(colour);
			loadHsb();
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			int shown = colour == PetLoadout.KEEP_COLOR ? RainbowColors.rainbowColor(0.0F) : colour;
			UiPainter.fillAndOutline(graphics, left(), top(), right(), bottom(), 1, 0xFF000000 | shown,
					hovered || colour() == colour ? 0xFFFFFFFF : 0xFF2B3040);
		}
	}

	/** A line of text; a click gives it the keyboard, and every change goes to the responder. */
	private class EditBox extends Button {
		private final int maxLength;
		private final Consumer<String> responder;
		private String value;

		EditBox(int x, int y, int width, int height, Component hint, String value, int maxLength, Consumer<String> responder) {
			super(x, y, width, height, hint, null, null);
			this.value = value;
			this.maxLength = maxLength;
			this.responder = responder;
		}

		@Override
		void press(float fx, float fy) {
		}

		void type(int codepoint) {
			if (value.codePointCount(0, value.length()) >= maxLength) return;
			value += Character.toString(codepoint);
			responder.accept(value);
		}

		void erase() {
			if (value.isEmpty()) return;
			value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
			responder.accept(value);
		}

		@Override
		void draw(GuiGraphicsExtractor graphics, boolean hovered, float time) {
			boolean typing = focusedWidget() == this;
			UiPainter.fillAndOutline(graphics, left(), top(), right(), bottom(), 2, 0xFF10131A, typing ? 0xFF8FB4FF : 0xFF2B3040);
			// The cursor blinks every 300 ms; an empty line shows its hint.
			String shown = value.isEmpty() && !typing ? getMessage().getString() : value + (typing && Util.getMillis() / 300 % 2 == 0 ? "_" : "");
			graphics.text(font, UiPainter.ellipsize(font, shown, right() - left() - 6), left() + 3, (top() + bottom()) / 2 - 4,
					value.isEmpty() ? 0xFF6D7588 : 0xFFFFFFFF, false);
		}
	}
}
