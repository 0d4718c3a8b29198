package com.obsalix.kitchen.util

import com.obsalix.kitchen.model.Order
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ESC/POS kitchen order tickets, built as plain bytes so they can be checked without a printer.

private val TICKET_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/** "58mm" paper holds 32 characters a line; "80mm" or anything else holds 48. */
private fun charsPerLine(paperWidth: String): Int =
    if (paperWidth.trim().equals("58mm", ignoreCase = true)) 32 else 48

private fun formatTicketTime(instant: Instant): String =
    TICKET_TIME_FORMAT.format(instant.atZone(ZoneId.systemDefault()))

/**
 * Builds the kitchen order ticket for one order: the order number in bold double size, the order
 * type, table and time, then every item with its variety, addons and cooking instructions, the
 * order's notes, and finally a paper feed and cut. The time is the order's createdAt, or now when
 * that can't be read.
 */
internal fun buildKotBytes(order: Order, paperWidth: String): ByteArray {
    val width = charsPerLine(paperWidth)
    val created = TimeUtils.parseDate(order.createdAt)?.toInstant() ?: Instant.now()
    val ticket = EscPosTicket(width)

    ticket.center(true).bold(true).doubleSize(true)
    // Double size halves the characters a line can hold.
    ticket.wrapped(order.displayNumber, width / 2)
    ticket.doubleSize(false)
    ticket.wrapped(order.typeEnum.title, width)
    ticket.bold(false).center(false)
    ticket.separator()

    order.tableNumber?.takeIf { it.isNotBlank() }?.let { ticket.wrapped("Table: ${it.trim()}", width) }
    ticket.line("Time: ${formatTicketTime(created)}")
    ticket.separator()

    for (item in order.orderItems) {
        val prefix = "${item.formattedQuantity} x "
        val indent = " ".repeat(prefix.length.coerceAtMost(6))
        ticket.bold(true)
        ticket.wrapped(item.displayName, width, prefix, indent)
        ticket.bold(false)

        val sub = item.parsedSubPro
        sub?.varietyName?.takeIf { it.isNotBlank() }?.let { ticket.wrapped(it, width, "$indent- ", "$indent  ") }
        sub?.addons.orEmpty().mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }.forEach {
            ticket.wrapped(it, width, "$indent+ ", "$indent  ")
        }
        sub?.cookInstructions.orEmpty().filter { it.isNotBlank() }.forEach {
            ticket.wrapped(it, width, "$indent! ", "$indent  ")
        }
    }

    order.notes?.takeIf { it.isNotBlank() }?.let {
        ticket.separator()
        ticket.bold(true)
        ticket.wrapped(it, width, "NOTE: ", "      ")
        ticket.bold(false)
    }
    ticket.separator()
    return ticket.finish()
}

/** A short ticket that proves the printer is reachable and shows the settings used. */
internal fun buildTestTicketBytes(type: String, identifier: String, port: Int, paperWidth: String): ByteArray {
    val width = charsPerLine(paperWidth)
    val ticket = EscPosTicket(width)
    val connection = when (type) {
        "NETWORK_ESC_POS" -> "Network"
        "BLUETOOTH_ESC_POS" -> "Bluetooth"
        else -> "USB"
    }
    val target = if (type == "NETWORK_ESC_POS") "$identifier:$port" else identifier

    ticket.center(true).bold(true).doubleSize(true)
    ticket.wrapped("TEST PRINT", width / 2)
    ticket.doubleSize(false).bold(false).center(false)
    ticket.separator()
    ticket.wrapped("Printer: $connection", width)
    ticket.wrapped("Device: $target", width)
    ticket.line("Paper: ${if (width == 32) "58mm" else "80mm"}")
    ticket.line("Time: ${formatTicketTime(Instant.now())}")
    ticket.separator()
    ticket.wrapped("Kitchen printer is working.", width)
    return ticket.finish()
}

/**
 * Collects ESC/POS commands and text lines. Text is UTF-8; printers left on their default code
 * page print plain ASCII correctly.
 */
private class EscPosTicket(private val width: Int) {
    private val out = ByteArrayOutputStream()

    init {
        command(0x1B, 0x40) // ESC @: reset the printer
    }

    fun command(vararg bytes: Int): EscPosTicket = apply { bytes.forEach { out.write(it) } }

    fun center(on: Boolean) = command(0x1B, 0x61, if (on) 1 else 0) // ESC a n
    fun bold(on: Boolean) = command(0x1B, 0x45, if (on) 1 else 0) // ESC E n
    fun doubleSize(on: Boolean) = command(0x1D, 0x21, if (on) 0x11 else 0x00) // GS ! n

    fun line(text: String) = apply { out.write((text + "\n").toByteArray(Charsets.UTF_8)) }

    fun separator() = line("-".repeat(width))

    fun wrapped(text: String, lineWidth: Int, first: String = "", next: String = first) = apply {
        wrapText(text, lineWidth, first, next).forEach { line(it) }
    }

    /** Feeds the printed part past the cutter (ESC d 4), then cuts (GS V 1, partial cut). */
    fun finish(): ByteArray {
        command(0x1B, 0x64, 4)
        command(0x1D, 0x56, 1)
        return out.toByteArray()
    }
}

/**
 * Greedy word wrap. The first line starts with [first], later lines with [next]; a word longer
 * than a whole line is split.
 */
private fun wrapText(text: String, width: Int, first: String, next: String): List<String> {
    val lines = mutableListOf<String>()
    var line = first
    var hasWord = false
    for (rawWord in text.trim().split(Regex("\\s+"))) {
        var word = rawWord
        while (word.isNotEmpty()) {
            val room = width - line.length - (if (hasWord) 1 else 0)
            when {
                word.length <= room -> {
                    line += (if (hasWord) " " else "") + word
                    hasWord = true
                    word = ""
                }
                !hasWord -> {
                    // At least one character per line, so the loop always ends.
                    val take = room.coerceAtLeast(1)
                    lines += line + word.take(take)
                    word = word.drop(take)
                    line = next
                }
                else -> {
                    lines += line
                    line = next
                    hasWord = false
                }
            }
        }
    }
    if (hasWord || lines.isEmpty()) lines += line
    return lines
}
