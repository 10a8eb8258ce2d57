package com.brivaro.pos.notice;

import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * The "Notice" strip on the home screen: a header and the newest notices as
 * stacked cards. A click opens the full notice in a dialog.
 *
 * <p>The notices are fed in by {@link NoticeService}.</p>
 */
public class NoticePanel extends JPanel {

	/** Accent colours of the tags. */
	static final Color IMPORTANT_TAG = new Color(0xE5484D);
	static final Color UPDATE_TAG = new Color(0x2F6BFF);
	static final Color INFO_TAG = new Color(0x8A94A6);

	/** Colour of the emphasised phrases. */
	static final Color EMPHASIS = new Color(0xE8742A);

	/**
	 * Keep EMPHASIS in step with the colour literal written into html().
	 */
	private static final Color INK = new Color(0x1F2937);
	private static final Color TEXT_COLOR = new Color(0x5F6B7C);
	private static final Color NAVY = new Color(0x1B2A6B);

	/** Corner arc of a card and depth of its shadow. */
	private static final int ARC = 22;
	private static final int SHADOW = 7;

	/** The wrap width of the text, in pixels. */
	private static final int TEXT_WIDTH = 200;

	/** Text between ** marks is emphasised. */
	private static final Pattern EMPHASIS_MARK =
			Pattern.compile("\\*\\*(.+?)\\*\\*", Pattern.DOTALL);

	/**
	 * Holds the cards followed by one vertical glue. It is rebuilt from scratch on every show().
	 */
	private final JPanel rows = new JPanel();

	public NoticePanel() {
		super(new BorderLayout());
		setOpaque(false);

		JLabel big = new JLabel("Notice", SwingConstants.CENTER);
		big.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
		big.setForeground(NAVY);
		big.setAlignmentX(Component.CENTER_ALIGNMENT);
		JLabel small = new JLabel(AppLocal.getIntString("notice.title"), SwingConstants.CENTER);
		small.setFont(small.getFont().deriveFont(Font.BOLD, 14f));
		small.setForeground(new Color(0x5B6B86));
		small.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel header = new JPanel();
		header.setOpaque(false);
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		header.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		header.add(big);
		header.add(small);
		add(header, BorderLayout.NORTH);

		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		rows.setOpaque(false);
		JScrollPane scroll = new JScrollPane(rows);
		scroll.setBorder(null);
		scroll.setOpaque(false);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.getVerticalScrollBar().setUI(new SlimBar());
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The shadow needs the gap between the floating cards to show through to the strip.
		scroll.getViewport().setOpaque(false);
		add(scroll, BorderLayout.CENTER);

		setPreferredSize(new Dimension(370, 400));
		setMinimumSize(new Dimension(240, 120));
		// Hidden until show() receives at least one notice.
		setVisible(false);
	}

	/** Shows the notices; the strip hides itself when there are none. */
	public void show(List<NoticeItem> items) {
		// Cleared first so a refresh replaces the cards instead of appending to them.
		rows.removeAll();
		for (NoticeItem item : items) {
			rows.add(card(item));
		}
		// Hold the cards at the top when they do not fill the viewport.
		rows.add(Box.createVerticalGlue());
		setVisible(!items.isEmpty());
		rows.revalidate();
		rows.repaint();
		// The strip itself is revalidated because changing its visibility changes the layout of
		// its parent.
		revalidate();
	}

	/**
	 * Any tag other than IMPORTANT or UPDATE gets the INFO colour.
	 */
	private static Color accent(NoticeItem.Tag tag) {
		return tag == NoticeItem.Tag.IMPORTANT ? IMPORTANT_TAG
				: tag == NoticeItem.Tag.UPDATE ? UPDATE_TAG : INFO_TAG;
	}

	private static String kind(NoticeItem.Tag tag) {
		return AppLocal.getIntString(
				tag == NoticeItem.Tag.IMPORTANT ? "notice.tag.important"
						: tag == NoticeItem.Tag.UPDATE ? "notice.tag.update" : "notice.tag.info");
	}

	/** A thin scroll bar: no arrow buttons, no track, a rounded translucent thumb. */
	private static final class SlimBar extends BasicScrollBarUI {

		@Override
		protected JButton createDecreaseButton(int orientation) {
			return none();
		}

		@Override
		protected JButton createIncreaseButton(int orientation) {
			return none();
		}

		private static JButton none() {
			JButton button = new JButton();
			// The base class adds and wires these buttons, so a zero-sized button takes the place
			// of each arrow.
			button.setPreferredSize(new Dimension(0, 0));
			return button;
		}

		/**
		 * Left empty so no track is drawn.
		 */
		@Override
		protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
		}

		@Override
		protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(91, 107, 134, 110));
			g2.fillRoundRect(r.x + 1, r.y, r.width - 2, r.height, 8, 8);
			g2.dispose();
		}
	}

	// A white rounded card over a soft shadow; the hover deepens the shadow and tints the card.
	private static final class Card extends JPanel {

		private boolean hover;

		Card() {
			setOpaque(false);
		}

		void setHover(boolean hover) {
			if (this.hover != hover) {
				this.hover = hover;
				repaint();
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The card is inset by SHADOW on every side to leave room for the shadow inside the
			// component. A 300x100 component draws a 286x86 card at (7,7).
			int x = SHADOW;
			int y = SHADOW;
			int width = getWidth() - SHADOW * 2;
			int height = getHeight() - SHADOW * 2;
			// Layered translucent round rects, offset downwards, form the shadow.
			for (int i = SHADOW; i >= 1; i--) {
				// Layers are painted from the outermost (i = 7) inwards, with alpha ramping from 1
				// to 7, or from 1 to 11 on hover. Math.max keeps every layer at least faintly
				// visible if SHADOW or the factors change.
				int alpha = (hover ? 11 : 7) * (SHADOW - i + 1) / SHADOW;
				g2.setColor(new Color(40, 70, 130, Math.max(1, alpha)));
				// Each layer grows by i on every side and is shifted 3 px down, so the shadow is
				// heavier below the card.
				g2.fillRoundRect(x - i, y - i + 3, width + i * 2, height + i * 2, ARC + i, ARC + i);
			}
			g2.setColor(hover ? new Color(0xFBFDFF) : Color.WHITE);
			g2.fillRoundRect(x, y, width, height, ARC, ARC);
			g2.dispose();
		}
	}

	/** A rounded tile in the tag's colour with a white speech balloon. */
	private static JComponent badge(NoticeItem.Tag tag) {
		Color colour = accent(tag);
		JComponent badge = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(colour);
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
				g2.setColor(Color.WHITE);
				int w = getWidth();
				int h = getHeight();
				// On the 42x42 tile the balloon is 23x18 at (9,10).
				int bw = w * 5 / 9;
				int bh = h * 4 / 9;
				int x = (w - bw) / 2;
				int y = h / 4;
				g2.fillRoundRect(x, y, bw, bh, 7, 7);
				// The badge stays a rounded-rect balloon, drawn with a tiny tail.
				Path2D.Double tail = new Path2D.Double();
				tail.moveTo(x + bw * 0.25, y + bh - 1);
				tail.lineTo(x + bw * 0.25, y + bh + 5);
				tail.lineTo(x + bw * 0.5, y + bh - 1);
				tail.closePath();
				g2.fill(tail);
				// The ellipsis reuses the background colour of the tile for a cheap hole.
				g2.setColor(colour);
				for (int dot = 0; dot < 3; dot++) {
					// Three 4 px dots spaced bw/4 apart. On a 42x42 tile that is 5 px, so the dots
					// start at x 13, 18 and 23, with y 17.
					g2.fillOval(x + bw / 4 + dot * (bw / 4) - 1, y + bh / 2 - 2, 4, 4);
				}
				g2.dispose();
			}
		};
		// Preferred, minimum and maximum are all fixed so no layout stretches or squashes the
		// tile.
		badge.setPreferredSize(new Dimension(42, 42));
		badge.setMinimumSize(new Dimension(42, 42));
		badge.setMaximumSize(new Dimension(42, 42));
		return badge;
	}

	private JComponent card(NoticeItem item) {
		Card card = new Card();
		card.setLayout(new BorderLayout(12, 0));
		card.setBorder(BorderFactory.createEmptyBorder(18, 21, 18, 21));
		card.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel iconBox = new JPanel(new BorderLayout());
		iconBox.setOpaque(false);
		// The icon hugs the top so a long title never pushes it out of the card.
		iconBox.add(badge(item.tag), BorderLayout.NORTH);
		card.add(iconBox, BorderLayout.WEST);

		JPanel body = new JPanel();
		body.setOpaque(false);
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		// With an empty date this line ends after the separator.
		JLabel meta = new JLabel(kind(item.tag) + "  \u00b7  " + item.shortDate());
		meta.setFont(meta.getFont().deriveFont(Font.BOLD, 11f));
		meta.setForeground(accent(item.tag));
		meta.setAlignmentX(Component.LEFT_ALIGNMENT);
		body.add(meta);
		// Titles lose their ** marks, so only the inline text and the detail show emphasis.
		JLabel title = wrapped(plain(item.title), Font.BOLD, 14f, INK);
		title.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		body.add(title);
		if (!item.text.isEmpty()) {
			JLabel text = wrapped(item.text, Font.PLAIN, 12.5f, TEXT_COLOR);
			text.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
			body.add(text);
		}
		card.add(body, BorderLayout.CENTER);
		// Cap the height so BoxLayout does not stretch the card.
		card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));

		MouseAdapter open = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showDetail(NoticePanel.this, item);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				card.setHover(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving one child for another part of the card keeps the hover.
				Point inWindow = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), card);
				card.setHover(card.contains(inWindow));
			}
		};
		// Must run after the card is complete, because only the components present now get the
		// listener.
		listen(card, open);
		return card;
	}

	/** Every piece of a card opens it, and the whole card reads as clickable. */
	private static void listen(Component component, MouseAdapter listener) {
		component.addMouseListener(listener);
		// Set on each child, because a child's own cursor would otherwise hide the hand over that
		// part.
		component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				listen(child, listener);
			}
		}
	}

	/** Removes the ** emphasis marks, keeping the words. */
	static String plain(String text) {
		// An unpaired ** is left as it is.
		return EMPHASIS_MARK.matcher(text).replaceAll("$1");
	}

	/**
	 * The notice text as HTML for the strip and the dialog: escaped, with line breaks
	 * kept and ** emphasis shown bold in the emphasis colour.
	 */
	static String html(String text) {
		// The ampersand is escaped first so the entities added after it are not escaped twice.
		String safe = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>");
		Matcher each = EMPHASIS_MARK.matcher(safe);
		// quoteReplacement keeps a $ or \ in the notice from being read as a group reference.
		return each.replaceAll(r -> "<b><font color='#E8742A'>"
				+ Matcher.quoteReplacement(r.group(1)) + "</font></b>");
	}

	private static JLabel wrapped(String text, int style, float size, Color color) {
		// The div width makes the label's HTML renderer wrap at TEXT_WIDTH pixels.
		JLabel label = new JLabel("<html><div style='width:" + TEXT_WIDTH + "px'>" + html(text)
				+ "</div></html>");
		label.setFont(label.getFont().deriveFont(style, size));
		label.setForeground(color);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		return label;
	}

	static void showDetail(Component parent, NoticeItem item) {
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent),
				AppLocal.getIntString("notice.title"), Dialog.ModalityType.APPLICATION_MODAL);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

		JPanel head = new JPanel();
		head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
		JLabel title = new JLabel("<html><div style='width:380px'>" + html(plain(item.title)) + "</div></html>");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
		title.setForeground(accent(item.tag));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		head.add(title);
		if (!item.date.isEmpty()) {
			JLabel date = new JLabel(item.date);
			date.setForeground(Color.GRAY);
			date.setAlignmentX(Component.LEFT_ALIGNMENT);
			head.add(date);
		}
		content.add(head, BorderLayout.NORTH);

		JEditorPane body = new JEditorPane("text/html",
				"<html><body style='font-family:SansSerif;font-size:14pt'>" + html(item.detail)
						+ "</body></html>");
		body.setEditable(false);
		// Keeps the scroll position at the top of the detail.
		body.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(body);
		scroll.setPreferredSize(new Dimension(420, 200));
		content.add(scroll, BorderLayout.CENTER);

		JButton close = new JButton(AppLocal.getIntString("button.close"));
		// Disposed rather than hidden, because every click builds a new dialog.
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);

		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
