package ru.brinetia.intercom.models.exceptions

import java.io.IOException

// CLASS нет свободного места
class OutOfFreeSpaceException : IOException()
